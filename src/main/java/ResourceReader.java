import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

		/**
		 * Stops at CR or LF and decodes as UTF-8. An '&' byte returns "&" at once; blank or
		 * all-space lines return "". At the end of the stream, with nothing read, EOFException is thrown.
		 */
		private static String readLine(InputStream is) throws IOException {
			    int ch;
			    boolean empty = true;
			    ByteArrayOutputStream buf = new ByteArrayOutputStream();
			    while((ch = is.read()) != -1) {
			    	if(ch == '&')
			    		return "&";
			        if(ch == 0x0000000A || ch == 0x0000000D){
			            break;
			        }
			        if(ch != 0x00000020) empty = false;
		            buf.write(ch);
			    }
			    if(ch == -1 && buf.size() == 0) throw new EOFException();
			    if(empty) return "";
		        byte[] bytes = buf.toByteArray();
			    buf.reset();
		        buf.close();
			    return new String(bytes, "UTF-8");
		}
		
		private static int powerOfTen(int exp){
			int res = 1;
			for(int t = 0; t < exp; t++)
				res *= 10;
			return res;
		}
		
		/**
		 * Digits only, with no sign: "42" gives 4 * 10 + 2.
		 */
		private static int parseDecimal(String in){
			int res = 0;
			char[] n = in.toCharArray();
			for(int t = 0; t < n.length; t++){
				res += (n[t]-'0') * powerOfTen(n.length-t-1);
			}
			return res;
		}
		
		
		public static String[] readLines(String resFile) throws IOException{
			InputStream is = resFile.getClass().getResourceAsStream(resFile);
			try {
				// The first line holds the count of non-blank lines that follow; 0 returns null.
				// Fewer lines than that throw EOFException.
				int size = parseDecimal(readLine(is));
				if(size == 0) 
					return null;
				String[] res = new String[size]; 
				for(int t = 0; t < size;){
		        	String line = readLine(is);
		        	// Blank lines return the literal "", so the reference comparison skips them.
		        	if(line != "")
		        		res[t++] = line;
				}
				return res;
			} finally {
				is.close();
			}
		}
	
}
