/*
 * Scratch main that prints a Windows path split at its last backslash into parent and final name,
 * a hex string hashed into a bucket from 0 to 100, and 2000.
 */
import java.util.Arrays;

public class Test {
	public static void main(String[] args) {
		 String folderName = "D:\\Users\\sampleuser\\Desktop\\new decktop\\desktop\\Desktop\\Desktop 09-11-2017\\sample folder\\folder1";
		 String folder =folderName.substring(0,folderName.lastIndexOf('\\'));
		 String folderFileName =folderName.substring((folder.length()+1), folderName.length());
		 System.out.println("...."+folder+"..."+folderFileName);
		 
		 String md5 = "9f4b5e4351601408cd262a45ebd439dd";
			int hashCode = Arrays.hashCode(md5.getBytes());
			// The remainder of 101 lies in -100..100, so abs cannot overflow.
			int chunkDetailDest = Math.abs(hashCode % 101);
			System.out.println("CHUNK_DETAIL_" + chunkDetailDest);
		
	long val1 = -2345;
	long val2 = -2345;
	System.out.println((val1-val2)+2000);
	
	
	
	}
}
