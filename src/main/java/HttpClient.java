import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Http client class used to fetch text and images from urls.
 */
public class HttpClient {

    /**
     * Fetches an image for a specific url.
     *
     * @param url The url to fetch an image for
     * @return Image from the url
     * @throws IOException
     */
    Image fetchImage(String url) throws IOException {
        // open the http connection for the url
        ContentConnection connection = (ContentConnection) Connector.open(url);
        DataInputStream dataInput = null;

        try {
            // open an input stream for the response
            dataInput = connection.openDataInputStream();
            byte[] bytes;
            // get the content length
            int contentLength = (int)connection.getLength();
            // if the content length is known (not -1) then
            if (contentLength  != -1) {
                // read the rest of the bytes into a byte array
                bytes = new byte[contentLength];
                dataInput.readFully(bytes);
            } else {
                // we don't know the size yet
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int ch;
                while ((ch = dataInput.read()) != -1) {
                    buffer.write(ch);
                }
                bytes = buffer.toByteArray();
                buffer.close();
            }
            // create an image from the bytes
            return Image.createImage(bytes, 0, bytes.length);
        } finally {
            // close the streams used
            if (dataInput != null) {
                dataInput.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

	/**
	 * Fetches the body of a url as text, one byte per character.
	 *
	 * @return String of text from the specific url 
     * @throws IOException 
	 */
	public String fetchText(String url) throws IOException {

		int cur_ch;
		String output= "";
		StringBuffer sb = new StringBuffer();
		InputStream in = null;
		HttpConnection conn = null;

		try {
		    long length = 0;

		    // open the http connection for the url
		    conn =(HttpConnection)  Connector.open(url);
		    in = conn.openInputStream();

		    length = conn.getLength();
		    if (length != -1) {
		        for (int i = 0; i < length; i++)   {
		            if ((cur_ch = in.read()) != -1) sb.append((char) cur_ch);
		        }
		    } else {
		        while ((cur_ch = in.read()) != -1) {
		            sb.append((char) cur_ch);
		        }
		    }
		    output = sb.toString();
		}
		finally {
		    // close the stream and the connection
		    if (in != null) in.close();
		    if (conn != null) conn.close();
		}

		return output;
	}


	/** Escapes every byte of the UTF-8 form that is not an ASCII letter or digit as '%' followed by two hex digits */
	public String urlEncode(String str) {
		
	    String encoded = "";
	    byte[] bytes;
	    try { bytes = str.getBytes("UTF-8"); }
	    catch (UnsupportedEncodingException e) { bytes = str.getBytes(); }
	    int count = bytes.length;

	    for (int i = 0; i < count; i++) {
	        Character ch = new Character((char) (bytes[i] & 0xff));

	        if (ch.charValue() < 128 && (Character.isDigit(ch.charValue()) ||
	            Character.isLowerCase(ch.charValue()) ||
	            Character.isUpperCase(ch.charValue())))  {
	            encoded += ch.toString();
	        } else {
	            String hex = Integer.toHexString(ch.hashCode() | 0x100).substring(1);
	            encoded += "%" + hex;
	        }
	    }


	    System.err.println("URL:      " + str);
	    System.err.println("URLEncode:" + encoded);

	   return encoded;
	}	


}
