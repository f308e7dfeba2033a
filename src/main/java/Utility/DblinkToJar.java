/*
 * Loads connection settings through XmlParse and opens server-level connections to a client
 * database and a cloud database, keeping each Connection in a public static field.
 * StartDblinkToJar must run first, because the check methods read XmlParse's lists, which hold
 * only empty strings until the config file has been parsed.
 */
package Utility;

import Vimptech.Vmenu.MysqlConnection;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DblinkToJar {

    /**
     * Replaced, not filled, by a check method: afterwards these fields refer to the same list
     * objects that XmlParse populated.
     */
    public static ArrayList<String> ClientDbinfo = new ArrayList<>();
    public static ArrayList<String> CloudDbinfo = new ArrayList<>();
    private static MysqlConnection dbconn = new MysqlConnection();
    public static Connection Client_conn_withoutDb;
    public static Connection Cloud_conn_withoutDb;

    public static void StartDblinkToJar() {
        try {
            XmlParse.ReadXmlvalue();

        } catch (Exception ex) {
            Logger.getLogger(DblinkToJar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
public static boolean CheckClientConnection(){
    boolean status=false;
      try {
                ClientDbinfo=XmlParse.ClientDbinfo;
                Client_conn_withoutDb = dbconn.ClientConnWithOutDb(ClientDbinfo);
                // A null return from MysqlConnection counts as failure, and a thrown exception is
                // logged and also leaves the result false.
                if(Client_conn_withoutDb!=null){
                status=true;
                }
        } catch (Exception ex) {
            Logger.getLogger(DblinkToJar.class.getName()).log(Level.SEVERE, null, ex);
        }
    return status;
}
public static boolean CheckCloudConnection(){
    boolean status=false;
    try {
        CloudDbinfo=XmlParse.CloudDbinfo;
        Cloud_conn_withoutDb=dbconn.ServerConnWithoutDb(CloudDbinfo);
                if(Cloud_conn_withoutDb!=null){
                status=true;
                }
    }
       catch (Exception ex) {
            Logger.getLogger(DblinkToJar.class.getName()).log(Level.SEVERE, null, ex);
        }
    return status;

}


}
