/*
 * Reads key/value settings from a line-oriented config file, and on first use rewrites it with a
 * flag tag set to ITSJ and every value except a few bookkeeping tags passed through
 * FxUtility.EncriptionData. ReadXmlvalue parses the file into an ordered map and hands it to
 * CheckEncriptionStatus. Without the flag, CheckEncriptionStatus rewrites the file and calls
 * ReadXmlvalue again, so the second pass finds the flag and decodes. GetDataFromTag fills the
 * public static fields and the two five-slot lists that DblinkToJar reads, so those hold nulls or
 * empty strings until a read completes.
 */
package Utility;

import Vimptech.Vmenu.FxUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XmlParse {

    public static FxUtility vimp_utility = new FxUtility();
	// Layout of ClientDbinfo / CloudDbinfo:
    // 0   : HOST_NAME
    // 1   : DATABASE_PORTNO
    // 2   : always empty
    // 3   : DB_USERNAME
    // 4   : DB_PASSWORD
     public static String  CLOUD_HOST_NAME=null;
	 public static String  CLOUD_DB_USERNAME=null;
	 public static String  CLOUD_DB_PASSWORD=null;
	 public static String  CLOUD_DATABASE_PORTNO =null;

	 public static String  CLIENT_HOST_NAME=null;
	 public static String  CLIENT_DB_USERNAME=null;
 	 public static String  CLIENT_DB_PASSWORD=null;
	 public static String  CLIENT_DATABASE_PORTNO=null;

     public static String SHEDULER_INTERVEL_IN_SECONDS=null;

    public static ArrayList<String> ClientDbinfo = new ArrayList<>(Arrays.asList("", "", "", "", ""));
    public static ArrayList<String> CloudDbinfo = new ArrayList<>(Arrays.asList("", "", "", "", ""));

    private static File inputFile = null;
    
  public static void ReadXmlvalue() {
  try {  
    Map<String, String> Map_TagAndTagData = new LinkedHashMap<>();
    String linedata;
	// The path is relative, so it resolves against the process working directory; the rewrite uses
	// the same path.
	inputFile= new File("src/resource/config/config.xml");
	BufferedReader br = new BufferedReader(new FileReader(inputFile.getAbsolutePath()));  
	// Each line is taken as one element. For <CLOUD_HOST_NAME>abc</CLOUD_HOST_NAME>, the first
	// loop collects CLOUD_HOST_NAME up to the first '>', and the second collects abc up to the
	// next '<'. A non-empty line that does not start with '<', including one with leading spaces,
	// is stored under the empty key with an empty value.
	while ((linedata = br.readLine()) != null){   
		String Tagname="",TagData="";
                int i;
		if(!linedata.isEmpty()){
		if(linedata.charAt(0)=='<'){
                for(i=1;i<linedata.length()&&linedata.charAt(i)!='>';i++)
                    Tagname=Tagname+linedata.charAt(i);
                for(int j=i+1;j<linedata.length()&&linedata.charAt(j)!='<';j++)
                    TagData=TagData+linedata.charAt(j);
                }
                // LinkedHashMap keeps file order for the rewrite, and a repeated tag overwrites
                // the earlier value but keeps its first position.
                Map_TagAndTagData.put(Tagname,TagData);
            }
        }
      br.close();
      // Called only after the reader is closed, since the unflagged branch deletes and rewrites
      // this same file.
      CheckEncriptionStatus(Map_TagAndTagData);
	}catch (IOException ex) { 
      Logger.getLogger(XmlParse.class.getName()).log(Level.SEVERE, null, ex);
      }

  }

public static void  CheckEncriptionStatus(Map<String, String> Map_TagAndTagData)
{

    // Any flag value other than "ITSJ", or none, means the file still holds plain values; the
    // rewrite adds the flag.
    Map_TagAndTagData.putIfAbsent("ENCRIPTION_FLAG", "");
    String EncTagval=Map_TagAndTagData.get("ENCRIPTION_FLAG");
          if(EncTagval.contentEquals("ITSJ") )
          {
          GetDataFromTag(Map_TagAndTagData);
          }
          else
          {
         GenarateEncriptionTAG(Map_TagAndTagData);
         // Re-reads the rewritten file, which now carries the flag, so its values reach
         // GetDataFromTag.
         ReadXmlvalue();

          }


}

/**
 * Decodes each known tag with DecriptionData and stores the result both in the matching field and
 * in the list slot given by the layout comment. Unknown tags are ignored. An exception ends the
 * loop and is logged, leaving the remaining fields unset.
 */
private static void  GetDataFromTag(Map<String, String> Map_TagAndTagData){
    try
    {
    for(Map.Entry<String, String> entry : Map_TagAndTagData.entrySet()) {
		String key = entry.getKey();
		String value = entry.getValue();
                switch (key) {
                    case "CLOUD_HOST_NAME":
                        	CLOUD_HOST_NAME=vimp_utility.DecriptionData(value);
                                CloudDbinfo.set(0, CLOUD_HOST_NAME);
						
                        continue;
                    case "CLOUD_DATABASE_PORTNO":
                            CLOUD_DATABASE_PORTNO=vimp_utility.DecriptionData(value);
                            CloudDbinfo.set(1, CLOUD_DATABASE_PORTNO);
                            CloudDbinfo.set(2, "");
                        continue;
                    case "CLOUD_DB_USERNAME":
                            CLOUD_DB_USERNAME=vimp_utility.DecriptionData(value);
                            CloudDbinfo.set(3, CLOUD_DB_USERNAME);
                        continue;
                    case "CLOUD_DB_PASSWORD":
                            CLOUD_DB_PASSWORD=vimp_utility.DecriptionData(value);
                            CloudDbinfo.set(4, CLOUD_DB_PASSWORD);
                        continue;
                    case "CLIENT_HOST_NAME":
						CLIENT_HOST_NAME=vimp_utility.DecriptionData(value);
						ClientDbinfo.set(0, CLIENT_HOST_NAME);
                        continue;
                    case "CLIENT_DATABASE_PORTNO":
                            CLIENT_DATABASE_PORTNO=vimp_utility.DecriptionData(value);
                            ClientDbinfo.set(1, CLIENT_DATABASE_PORTNO);
                            ClientDbinfo.set(2, "");
                        continue;
                    case "CLIENT_DB_USERNAME":
                            CLIENT_DB_USERNAME=vimp_utility.DecriptionData(value);
                            ClientDbinfo.set(3, CLIENT_DB_USERNAME);
                        continue;
                    case "CLIENT_DB_PASSWORD":
                            CLIENT_DB_PASSWORD=vimp_utility.DecriptionData(value);
                            ClientDbinfo.set(4, CLIENT_DB_PASSWORD);
                        continue;
                    case "SHEDULER_INTERVEL_IN_SECONDS":
                        // Stored as read, without decoding, matching the rewrite, which leaves
                        // this tag unencoded.
                        SHEDULER_INTERVEL_IN_SECONDS=value;
                        break;
                    default:
                        break;
                }
    }
    }
    catch(Exception e)
    {
        Logger.getLogger(XmlParse.class.getName()).log(Level.SEVERE, null, e);
    }
}
   
    /**
     * Rebuilds the whole file text from the map in its order, one <key>value</key> line per entry.
     * An entry whose encoding throws is logged and left out of the output.
     */
    public static void GenarateEncriptionTAG(Map<String, String> Map_TagAndTagData){
		 inputFile= new File("src/resource/config/config.xml");
		 String XmldatatoWrite="";
		for(Map.Entry<String, String> entry : Map_TagAndTagData.entrySet())
			  {
			try {
						String key = entry.getKey();
						if(key.contentEquals("ENCRIPTION_FLAG"))
						{
							XmldatatoWrite=XmldatatoWrite+"<"+key+">"+"ITSJ"+"</"+key+">\n";
						continue;
						}
						else if(key.contentEquals("UPDATED_DATE_TIME") || key.contentEquals("SHEDULER_INTERVEL_IN_SECONDS") || key.contentEquals("BIN_LOG_LAST_WRITED_INDEX") || key.contentEquals("BIN_LOG_FILE_NAME") )
						{
							// Reached for the four bookkeeping tags, whose values are written back
							// unchanged.
							String value = entry.getValue();

                                                        XmldatatoWrite=XmldatatoWrite+"<"+key+">"+value+"</"+key+">\n";

                                                        continue;
						}

							String value = vimp_utility.EncriptionData(entry.getValue());

                                                XmldatatoWrite=XmldatatoWrite+"<"+key+">"+value+"</"+key+">\n";

                                    }
			catch (Exception ex) {
                        Logger.getLogger(XmlParse.class.getName()).log(Level.SEVERE, null, ex);
                    }
		}
		
	    // The old file is removed first, and an IOException from the write is printed to standard
	    // output rather than logged.
	    inputFile.delete();
            try {
                // Write into file
                FileWriter fw = new FileWriter("src/resource/config/config.xml");
                fw.write(XmldatatoWrite);
                fw.close();
            }
            catch (IOException e) {
	        System.out.println(e);
	      }	
		}


}
