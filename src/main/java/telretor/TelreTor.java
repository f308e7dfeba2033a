/*
 * Copies changes from a MySQL server's binary log into a local queue table and forwards them to a
 * second database. The main thread reads configuration, prepares the queue tables, starts a timer,
 * then streams binlog events. Each table-map event sets shared static state that describes the row
 * events after it. Those row events become UPDATE, INSERT or DELETE text stored in
 * binlog.bin_querylogs, and other statements are queued with a USE prefix. On each tick, when the
 * cloud connection answers, the timer task replays the oldest queued statements in id order. It
 * deletes each one that was sent and moves failures into bin_errorquery to retry later.
 */
package telretor;

import Utility.DblinkToJar;
import Utility.XmlParse;

import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.QueryEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.ColumnType;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Runs as a timer task; an instance holds no state of its own, and all shared data sits in static
 * fields also used by the binlog listener.
 */
public class TelreTor extends TimerTask
{
    /**
     * Set while a timer run is in progress; a run that starts while it is true does nothing.
     */
    private static boolean isRunning = false; 
    /**
     * Column names of the table named by the latest table-map event; the row events that follow
     * read them by position, so they must line up with each row's values.
     */
    private static List<String> coloumnNames = new ArrayList<>();
    /**
     * Column type codes of that same table, one signed byte per column, indexed like coloumnNames.
     */
    private static byte[] coloumnTypes =null; 
    /**
     * Schema and table of the latest table-map event; they qualify each generated statement and
     * are checked against the exclude list.
     */
    private static String log_dbname  ="";
    private static String log_table  ="";
    /**
     * Scratch strings rebuilt for every row; each is reset before use, so nothing carries over
     * between rows.
     */
    private static String appendquery ="";
    private static String append_wherequery ="";
    /**
     * Table names whose changes are not queued, filled by createNewTable. Row events match on the
     * bare table name, so an entry covers that table in every schema.
     */
    private static ArrayList<String> ExludeTables  = new ArrayList<>(); 
    /**
     * Schema holding the queue tables; createNewTable also spells it as a literal in its CREATE
     * TABLE text, so both must change together.
     */
    private static final String CLIENT_DB_NAME  = "binlog";
    
    public static void main(String[] args) throws ParseException
    {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Logger.getLogger(TelreTor.class.getName()).log(Level.SEVERE, null, ex);
        }                
        // With GMT as the default zone, the DATETIME_V2 values reformatted in the listener are
        // written as GMT times.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));       
        // Loads the connection settings and timer interval into XmlParse's static fields, which
        // everything below reads.
        XmlParse.ReadXmlvalue();             

        try{
            DblinkToJar.CheckClientConnection();
            DblinkToJar.CheckCloudConnection();
            // Needs the client connection checked just above, and must finish before the reader
            // starts because it fills the exclude list.
            createNewTable();
            }
        catch(NumberFormatException e){
            
            // A return inside catch does not skip finally, so the timer and binlog reader still
            // start when setup throws NumberFormatException.
            return;       
        }
        finally
        {
            // Schedule to run at the interval configured in seconds
            Timer timer = new Timer();
            TelreTor task = new TelreTor();          
            double intervalMillis = (Double.parseDouble(XmlParse.SHEDULER_INTERVEL_IN_SECONDS))*1000;         
            // The interval is configured in seconds and may be fractional: "1.5" gives 1500.0, and
            // the long cast turns it into a 1500 ms period. The first run comes 2000 ms after
            // scheduling, and the reader then runs on this thread.
            timer.scheduleAtFixedRate(task, 2000, (long)intervalMillis); //period in milliseconds           
            // Main Thread         
            ReadBinaryLogsAndSaveToDB();      
        }
    }
    
    /**
     * Connects to the client server's binlog with the configured host, port and credentials. Each
     * event is handled in the registered listener, so this method only sets up the listener and
     * keeps the connection attempt going.
     */
    private static void ReadBinaryLogsAndSaveToDB()
    {
        final String CLIENT_HOST_NAME=XmlParse.CLIENT_HOST_NAME;
        final int CLIENT_DATABASE_PORTNO=Integer.parseInt(XmlParse.CLIENT_DATABASE_PORTNO);
        final String CLIENT_DB_USERNAME=XmlParse.CLIENT_DB_USERNAME;
        final String CLIENT_DB_PASSWORD=XmlParse.CLIENT_DB_PASSWORD;
        BinaryLogClient client = new BinaryLogClient(CLIENT_HOST_NAME,CLIENT_DATABASE_PORTNO,CLIENT_DB_USERNAME,CLIENT_DB_PASSWORD);       
           // Relies on each table-map event arriving before the row events of its table, since the
           // row branches read only the static fields this branch sets.
           client.registerEventListener((Event event) -> {
                 EventData data = event.getData();                 
                    if (data instanceof TableMapEventData){
                     TableMapEventData tableinfo = (TableMapEventData) data;
                     coloumnNames.clear();
                     log_dbname="";
                     log_table="";
                     coloumnTypes = null;
                     log_dbname=tableinfo.getDatabase();
                     log_table=tableinfo.getTable();           
                     // Names come from the event's metadata; they stay in force for every row
                     // event until the next table map replaces them.
                     coloumnNames = tableinfo.getEventMetadata().getColumnNames() ; 
                     coloumnTypes = tableinfo.getColumnTypes() ;                
                     System.out.println(log_table);         
                    }                                   
                    if (data instanceof UpdateRowsEventData)
                    {                      
                                UpdateRowsEventData eventData = (UpdateRowsEventData) data;
                                // Exclusion is checked by table name only, not schema.
                                if(!ExludeTables.contains(log_table))    
                                {                                       
                                // Each entry pairs the row image before the change (key) with the
                                // image after it (value).
                                eventData.getRows().forEach(updatedRow -> {
                                    appendquery ="";
                                    append_wherequery ="";
                                    // The WHERE clause uses only the first column, taken from the
                                    // before image, so the row is still found if the update
                                    // changed it; the first column must identify the row.
                                    append_wherequery =  coloumnNames.get(0)+"='"+escapeSqlValue(updatedRow.getKey()[0])+"'";
                                    for (int i = 0; i < coloumnNames.size(); i++) 
                                    {                                       
                                       // A null value is written unquoted, giving col=null.
                                       if(updatedRow.getValue()[i]==null){                                
                                            appendquery += coloumnNames.get(i)+"="+ updatedRow.getValue()[i]+",";                                                                    
                                        }   
                                       else if(updatedRow.getValue()[i].equals("")){    
                                            // Empty values in FLOAT, LONG or NEWDECIMAL columns
                                            // become 0. Type bytes are signed, so a code above 127
                                            // only compares equal after the cast to byte.
                                            if(coloumnTypes[i] == ColumnType.FLOAT.getCode() || coloumnTypes[i] == ColumnType.LONG.getCode() || coloumnTypes[i] == (byte) ColumnType.NEWDECIMAL.getCode())
                                            {
                                               appendquery += coloumnNames.get(i)+"="+ "0"+",";  
                                            }
                                            else
                                            {
                                               // An empty value in any other column stays an empty
                                               // quoted string, col=''.
                                               appendquery += coloumnNames.get(i)+"="+ "'"+updatedRow.getValue()[i]+"',";                              
                                            }
                                        
                                        }                                             
                                       else if(coloumnTypes[i] == ColumnType.DATETIME_V2.getCode()){
                                            // The value's string form is parsed with the
                                            // Date.toString pattern and rewritten as yyyy-MM-dd
                                            // HH:mm:ss in the default zone.
                                            DateFormat updateInputFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                                            Date updateDate = null;
                                            try {
                                                updateDate = updateInputFormat.parse(updatedRow.getValue()[i].toString());
                                            } catch (ParseException parseEx) {
                                                Logger.getLogger(TelreTor.class.getName()).log(Level.SEVERE, null, parseEx);
                                            }
                                            SimpleDateFormat updateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);    
                                            appendquery += coloumnNames.get(i)+"=" +"'"+ updateFormatter.format(updateDate)+"',";                                                   
                                        }                                        
                                       else 
                                       {
                                           // Every other value is escaped and quoted, numbers
                                           // included: 42 becomes col='42'.
                                           appendquery += coloumnNames.get(i)+"="+"'"+ escapeSqlValue(updatedRow.getValue()[i])+"',";
                                       }                                                                            
                                    }
                                   // Drops the final comma: "a='1',b=null," becomes
                                   // "a='1',b=null".
                                   appendquery = appendquery.substring(0,appendquery.length()-1);  
                                   // With schema db, table t and the list above: UPDATE db.t SET
                                   // a='1',b=null WHERE a='1';
                                   final String updateQuery= "UPDATE "+log_dbname+"."+log_table+" SET "+appendquery+" WHERE "+append_wherequery+";";
                                   if(updateQuery!=null)
                                   {
                                       // Only queued here; the timer thread sends it to the cloud
                                       // later.
                                       INSERTRecord(updateQuery);
                                   }
                                }); 
                            }                    
                    }
                    else if (data instanceof WriteRowsEventData) 
                    {  
                          String final_query ="";
                          String coloum_value ="";
                          WriteRowsEventData eventData = (WriteRowsEventData) data;
                          if(!ExludeTables.contains(log_table))              
                          {
                                List<Serializable[]> rows = eventData.getRows();        
                                int columnIndex;
                                for (Serializable[] row:rows)
                                {                             
                                     coloum_value = "";  
                                     // Counts position within the row so each value is checked
                                     // against its own type byte.
                                     columnIndex = 0;                                 
                                     for (Serializable value : row)
                                     {   
                                        if(value==null){                                
                                             coloum_value += value+",";
                                         }   
                                        else if(value.equals("")){   
                                             System.out.println("dddd");
                                             if(coloumnTypes[columnIndex] == ColumnType.FLOAT.getCode() || coloumnTypes[columnIndex] == ColumnType.LONG.getCode() || coloumnTypes[columnIndex] == (byte) ColumnType.NEWDECIMAL.getCode())
                                             {
                                                 // For inserts the numeric default is the quoted '0',
                                                 // not the bare 0 used for updates.
                                                 coloum_value += "'0',";                                  
                                             }
                                             else
                                             {                                 
                                                 coloum_value += "'"+value +"',";
                                             }
                                     }
                                     else if(coloumnTypes[columnIndex] == ColumnType.DATETIME_V2.getCode()){
                                             DateFormat inputFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                                             Date date = null;
                                             try {
                                                  date = inputFormat.parse(value.toString());
                                             } catch (ParseException parseEx) {
                                                 Logger.getLogger(TelreTor.class.getName()).log(Level.SEVERE, null, parseEx);
                                             }
                                             SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                             coloum_value += "'"+formatter.format(date)+"',";
                                     }                                        
                                     else{ 
                                         // Other values are escaped and quoted the same way as in
                                         // updates.
                                         coloum_value += "'"+escapeSqlValue(value) +"',";
                                         System.out.println("sss"+ value.toString());  
                                     }  
                                     columnIndex++;
                                 }                            
                                appendquery = "";                     
                                // The column list is built from every name in the table map, so
                                // each row must carry exactly one value per name.
                                for (int i = 0; i < coloumnNames.size(); i++) 
                                {
                                   appendquery += coloumnNames.get(i)+",";
                                }
                               // Both lists lose their trailing comma before assembly.
                               appendquery = appendquery.substring(0,appendquery.length()-1);
                               coloum_value = coloum_value.substring(0,coloum_value.length()-1);
                               // Columns id,name with values 7 and it's give INSERT INTO  db.t
                               // (id,name) VALUES('7','it''s');
                               final_query = "INSERT INTO  "+log_dbname+"."+log_table
                                           +" ("+appendquery+") VALUES"+"(" + coloum_value + ");";                       
                              if(final_query!=null)
                               {
                                   INSERTRecord(final_query);
                               }  
                          }
                        }              
                    }    
                    else if (data instanceof DeleteRowsEventData)
                    {                             
                            DeleteRowsEventData eventData = (DeleteRowsEventData) data;
                            if(!ExludeTables.contains(log_table))
                            {
                                  eventData.getRows().forEach(deletedRow -> {
                                  append_wherequery ="";
                                  // Matches on the first column of the deleted image: id 7 gives
                                  // DELETE FROM db.t WHERE id='7';
                                  append_wherequery =  coloumnNames.get(0)+"='"+escapeSqlValue(deletedRow[0])+"'";
                                  final String deleteQuery = "DELETE FROM "+log_dbname+"."+log_table+" WHERE "+append_wherequery+";";   
                                  if(deleteQuery!=null)
                                  {
                                    INSERTRecord(deleteQuery);
                                  }
                                    
                                  });
                              }
                    }                   
                    else if (data instanceof QueryEventData)
                    {     
                          String final_query ="";
                          QueryEventData queryEvent = (QueryEventData) data;
                          // Removes this marker comment wherever it appears, so the exact BEGIN
                          // and COMMIT checks below can match.
                          String sql = queryEvent.getSql().replace("/* generated by server */", "");
                          if(sql.contentEquals("BEGIN")|| sql.contentEquals("COMMIT") )
                          {
                              // Transaction markers are not queued; returning ends handling of
                              // this event only.
                              return;
                          }
                          else
                          {
                              // No USE without a default database, nor for CREATE DATABASE, which is logged under the new one.
                              boolean noUse = queryEvent.getDatabase().isEmpty() || sql.matches("(?is)\\s*CREATE\\s+(DATABASE|SCHEMA)\\b.*");
                              // Default database db with DROP TABLE t gives "USE db; DROP TABLE
                              // t;". CREATE DATABASE x gives just "CREATE DATABASE x;".
                              final_query = (noUse ? "" : "USE "+queryEvent.getDatabase()+"; ") + sql +";";
                              boolean flag = false;
                              for (String excluded : ExludeTables) {
                                  // Each excluded name is quoted so regex characters in it are
                                  // literal, and it must stand as a whole word. "orders" matches
                                  // DROP TABLE orders but not orders_old, because underscore
                                  // counts as a word character.
                                  if (Pattern.compile("\\b"+Pattern.quote(excluded)+"\\b").matcher(final_query).find())
                                  {
                                      flag = true;
                                      break;
                                  }
                              }
                              if (flag==false) 
                              {                        
                                 INSERTRecord(final_query);    
                              } 
                          }
                    }                     
                 });
                 
           // connect blocks while events stream; when it returns, this method returns and reading
           // stops. A failed attempt is printed and retried after 2 s, and an interrupt during
           // that wait ends the method.
           while (true) {
           try
               {   
               client.connect();                 
               return;
               }
           catch (IOException | IllegalStateException ex)
                {
                    System.out.println(ex.getMessage()); 
                     try {
                         Thread.sleep(2000);   
                     } catch (InterruptedException ex1) {
                         Logger.getLogger(TelreTor.class.getName()).log(Level.SEVERE, null, ex1);
                         return;
                     }
                                
                }    
           }
    }
    
    /**
     * Stores the statement text as one queue row through a bound parameter, so its own quotes need
     * no escaping. On SQLException, it checks whether the connection fails a 2-second validity
     * check and CheckClientConnection then reports success. Only then does it call itself again to
     * queue the statement on the reopened connection; otherwise the message is printed and the
     * statement is not queued.
     */
    private static void INSERTRecord(String Query) 
    {
        String sql = "INSERT INTO "+CLIENT_DB_NAME+".bin_querylogs(queryval) VALUES(?)";        
        try (PreparedStatement pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql)) {
            pstmt.setString(1, Query);  
            pstmt.executeUpdate();            
        } catch (SQLException e) {
                System.out.println(e.getMessage());
                try {
                    // A dropped connection is opened again and the change queued on the new one.
                    if (!DblinkToJar.Client_conn_withoutDb.isValid(2) && DblinkToJar.CheckClientConnection()) {
                        INSERTRecord(Query);
                    }
                } catch (SQLException e1) {
                    System.out.println(e1.getMessage());
                }
        }
    }    
    
    private static String escapeSqlValue(Object value)
    {
        // TEXT and BLOB values arrive as byte[]: their contents are the value.
        String text = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
        // Backslashes are doubled and single quotes doubled: it's becomes it''s, and a\b becomes
        // a\\b.
        return text.replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * Sends queued statements to the cloud connection, then retries earlier failures. Each batch
     * holds at most 50 rows, so a large backlog drains over several timer runs.
     */
    private static void RecordSendToCloud() 
    {
        // Oldest ids first, so statements reach the cloud in the order they were queued.
        String sql = "SELECT id,queryval FROM "+CLIENT_DB_NAME+".bin_querylogs order by id asc limit 50";
               
        try (PreparedStatement pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next())
            {  
                // The stored text runs unchanged on the cloud, including any USE prefix added by
                // the listener.
                try (PreparedStatement cloudStatement =DblinkToJar.Cloud_conn_withoutDb.prepareStatement(rs.getString("queryval"))) {
                     cloudStatement.executeUpdate();
                     // The queue row is deleted only after the cloud statement succeeds; a failure
                     // between the two leaves it queued, so it is sent again on a later run.
                     PreparedStatement deleteStatement =DblinkToJar.Client_conn_withoutDb.prepareStatement("DELETE FROM "+CLIENT_DB_NAME+".bin_querylogs where id="+rs.getInt("id"));
                     deleteStatement.executeUpdate();
                     deleteStatement.close();
                   }
                catch (SQLException e) {
                      // A failed statement is copied with its error message into bin_errorquery
                      // and removed from the queue, so it does not block later ones.
                      String errorSql = "INSERT INTO "+CLIENT_DB_NAME+".bin_errorquery(queryval,errorinfo) VALUES(?,?)"; 
                      try (PreparedStatement pstmt1 = DblinkToJar.Client_conn_withoutDb.prepareStatement(errorSql)) {
                            pstmt1.setString(1, rs.getString("queryval")); 
                            pstmt1.setString(2, e.getMessage());  
                            pstmt1.executeUpdate();  
                            PreparedStatement deleteStatement =DblinkToJar.Client_conn_withoutDb.prepareStatement("DELETE FROM "+CLIENT_DB_NAME+".bin_querylogs where id="+rs.getInt("id"));
                            deleteStatement.executeUpdate();
                            deleteStatement.close();
                            }
                      catch (SQLException e1)
                      {
                          Logger.getLogger(TelreTor.class.getName()).log(Level.SEVERE, null, e1);
                      }
                             
                       } 
             }
            
          // Up to 50 failed statements are retried each run; a success deletes the error row, and
          // a failure leaves it for the next run.
          String sql1 = "SELECT id,queryval FROM "+CLIENT_DB_NAME+".bin_errorquery order by id asc limit 50"; 
          try (PreparedStatement pstmt2 = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql1)) {
                    ResultSet rs1 = pstmt2.executeQuery();
                    while(rs1.next())
                     { 
                         try (PreparedStatement cloudStatement2 =DblinkToJar.Cloud_conn_withoutDb.prepareStatement(rs1.getString("queryval"))) {
                             cloudStatement2.executeUpdate();
                             PreparedStatement deleteStatement =DblinkToJar.Client_conn_withoutDb.prepareStatement("DELETE FROM "+CLIENT_DB_NAME+".bin_errorquery where id="+rs1.getInt("id")); 
                             deleteStatement.executeUpdate(); 
                             deleteStatement.close();
                             }
    
                         catch (SQLException e1) {
                             } 
    
                     }
                  }
            catch (SQLException e)
             {
              }
            
                       
    }  
        catch (SQLException e)
        {
            
        }
    }
      
    /**
     * Creates the schema and its three MyISAM tables with IF NOT EXISTS, so repeated starts change
     * nothing that exists. It then reloads the exclude list and resets an empty queue.
     */
    private static void createNewTable() {
        
        String sql1 = "CREATE DATABASE IF NOT EXISTS "+CLIENT_DB_NAME+"";              
        String sql = "CREATE TABLE IF NOT EXISTS binlog.bin_querylogs (\n"
                + " id INT NOT NULL AUTO_INCREMENT,\n"
                + " queryval TEXT(500) NULL DEFAULT NULL,\n"                 
                + " PRIMARY KEY (id)\n"
                + ") ENGINE = MyISAM;";

        String sql2 = "CREATE TABLE IF NOT EXISTS binlog.bin_excludetables (\n"
                + " id INT NOT NULL AUTO_INCREMENT,\n"
                + " tablenames varchar(150) NULL DEFAULT NULL,"                 
                + " PRIMARY KEY (id)\n"
                + ") ENGINE = MyISAM;";
        
        
        String sql3 = "CREATE TABLE IF NOT EXISTS binlog.bin_errorquery (\n"
                + " id INT NOT NULL AUTO_INCREMENT,\n"
                + " queryval TEXT(500) NULL DEFAULT NULL,\n"  
                + " errorinfo TEXT(500) NULL DEFAULT NULL,"   
                + " PRIMARY KEY (id)"
                + " \n) ENGINE = MyISAM;";
 
        
        try{
            PreparedStatement pstmt1 = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql1);
            pstmt1.executeUpdate();
            PreparedStatement pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql2); 
            pstmt.executeUpdate();
            pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql3); 
            pstmt.executeUpdate();         
            pstmt.close();   
            pstmt1.close();
             
            String sql12 = "SELECT tablenames FROM "+CLIENT_DB_NAME+".bin_excludetables ";            
            pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql12);
            ResultSet rs = pstmt.executeQuery();
            ExludeTables.clear();                       
            // The three queue tables are always excluded, so changes to the tables this program
            // writes are never queued themselves.
            ExludeTables.add("bin_excludetables");
            ExludeTables.add("bin_errorquery"); 
            ExludeTables.add("bin_querylogs");
            while(rs.next())
            {     
                // Every row of bin_excludetables adds one more excluded name.
                ExludeTables.add(rs.getString("tablenames"));                             
            } 
            
            String sql13 = "Select count(*) as cnt from "+CLIENT_DB_NAME+".bin_querylogs ";            
            pstmt = DblinkToJar.Client_conn_withoutDb.prepareStatement(sql13);
            rs = pstmt.executeQuery();
            while(rs.next())
            { 
                // TRUNCATE restarts the queue's AUTO_INCREMENT ids; it runs only when the count is
                // zero, so no queued statement is lost.
                if(rs.getInt("cnt")==0)
                    {
                           PreparedStatement truncateStatement =DblinkToJar.Client_conn_withoutDb.prepareStatement("TRUNCATE TABLE "+CLIENT_DB_NAME+".bin_querylogs");
                           truncateStatement.executeUpdate();                   
                   }
            }
            
        }
             
        catch (SQLException e){
            System.out.println(e.getMessage());
        }        
    }
    /**
     * Without a client connection, a run only tries to open one. Otherwise it drains the queue
     * when the cloud answers. A SQLException from the check is dropped, and the next tick tries
     * again.
     */
    private void backgroundThredMethod() {
        try {
            if ( DblinkToJar.Client_conn_withoutDb ==null) {
                DblinkToJar.CheckClientConnection();
            }
            else
            {             
                if(CheckCloudConn())
                {
                    RecordSendToCloud();                               
                }
                 
            }           
        } catch (SQLException e) {
        }
    } 
    
    @Override
    public void run() {
        if (isRunning == false) {
            System.out.println("Thread Starting");
            isRunning = true;
            
            // The flag is cleared only after this returns, so one run finishes before another can
            // start work.
            backgroundThredMethod();

            System.out.println("Thread Completed");
            isRunning = false;
        }
    }    
       
    /**
     * Opens the cloud connection if there is none; otherwise it probes it with SELECT VERSION(). A
     * failed probe reopens it, and the result is then whatever CheckCloudConnection reports.
     */
    private static boolean CheckCloudConn() throws SQLException {        
        boolean sts=false;
        try {            
            if ( DblinkToJar.Cloud_conn_withoutDb ==null) {
               sts = DblinkToJar.CheckCloudConnection();
            }
            else
            {         
                 try (PreparedStatement clouddb = DblinkToJar.Cloud_conn_withoutDb.prepareStatement("SELECT VERSION();")) {
                        clouddb.executeQuery();
                        sts=true;
                        
                 }              
                 catch(SQLException se){
                 // The connection dropped (a cloud restart, say): open it again.
                 sts = DblinkToJar.CheckCloudConnection(); 
            }           
                
            }
         } 
        catch (Exception e) {
             // Any exception from opening or probing counts as unreachable, so this run skips
             // sending.
             sts=false;
        }
        
       return sts;
 
    }    
}
