/*
 * Runs a one-shot self-update. It fetches configuration.ini and version.ini from SERVER and
 * compares the server version with the one in the local ecg.ini. When the server is newer, it
 * downloads one or more files into local paths while the Layout dialog shows progress. The static
 * layout is created first in main and shared by every helper, and the helpers report failures only
 * by changing its title. Along the way it may signal a local service over a socket, launch
 * programs, rewrite ecg.ini with the new or old version, and email a report through SMTP;
 * modifyVersion must run before sendMail because it fills the static municipio used in the
 * message.
 */
package valnonex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

public class Execute {
    /**
     * Created at the start of main and used by every helper for status and progress, so no helper
     * may run before main assigns it.
     */
    private static Layout layout;
    /**
     * Filled from the city key of ecg.ini by modifyVersion; it is empty until that call.
     */
    private static String municipio = "";
    private final static int MIN_VALUE=1, MAX_VALUE=1000;
    /**
     * Base URL for configuration.ini and version.ini, which can be overridden with the system
     * property server.
     */
    private final static String SERVER = System.getProperty("server", "http://updates.example");

    public static void main(String[] args) {
        layout = new Layout(new JFrame(), false);
        // Removes any copy left by an earlier run, so a failed download in create() leaves no file
        // and getParams returns null instead of reading stale parameters.
        delete("configuration.ini");
        create();
        SMTP smtp = new SMTP();
        // Holds URL, path, file and execute in that order; path and file may each list several
        // entries joined by /-/, which are matched by position.
        String[] params = getParams();
        if(params == null){//Sem o arquivo de configuração não há o que atualizar
            System.exit(1);
        }
        String url = params[0].trim();
        String path = params[1].trim();
        String file = params[2].trim();
        String execute = params[3].trim();
        String versionLocal = getVersionLocal();
        String versionServer = getVersionServer();
        if(versionLocal == null || versionServer.equals("")){//Sem as duas versões não há o que comparar
            delete("configuration.ini");
            System.exit(1);
        }
        boolean transfer = false;
        boolean failed = false;
        boolean[] down = null;
        // Versions are compared as whole numbers after removing the dots: for example, server
        // 2.1.0 gives 210 and local 2.0.5 gives 205, so the update runs.
        int server = Integer.parseInt(versionServer.replace(".", ""));
        int local = Integer.parseInt(versionLocal.replace(".", ""));
        if(server > local) {
            if(path.contains("/-/") && file.contains("/-/")){//Caso existam mais de um arquivo para efetuar o downlod
                // One flag per path entry records whether that entry has already been downloaded
                // in this run.
                down = new boolean[path.split("/-/").length];
                for(int i=0; i<down.length; i++) {
                    down[i] = false;
                }
            }
            // The dialog is not modal, so this returns at once and the downloads below run on the
            // main thread while it is shown.
            layout.setVisible(true);
            try {
                int exec = 0;
                // A list needs /-/ in both path and file; if only one of them has it, the whole
                // strings are treated as a single path and file.
                if(path.contains("/-/") && file.contains("/-/")){//Caso existam mais de um arquivo para efetuar o downlod
                    String[] paths = path.split("/-/");
                    String[] files = file.split("/-/");
                    // Paths and files pair by index, so the counts must agree; otherwise nothing
                    // is downloaded and the error is shown in the title and bar.
                    if(paths.length == files.length){
                        for(int i=0; i<paths.length; i++) {
                            // The local service is sent the value 80 and temp.lock is removed
                            // before Transferencia.jar is overwritten; transfer then makes it
                            // relaunch after all downloads.
                            if(files[i].equals("Transferencia.jar")){//Envia comando ao servico local e remove a trava antes de atualizar o Transferencia.jar
                                commandSocket(80);
                                delete("temp.lock");
                                transfer = true;
                            }
                            if(! down[i]){
                                // Any existing copy is deleted first, then url plus the name is
                                // saved to the path plus the name; both branches download in the
                                // same way.
                                File verify = new File(paths[i] + files[i]);
                                if(verify.exists()){
                                    verify.delete();
                                    layout.setNameFile(files[i]);
                                    download(url + files[i], paths[i] + files[i]);
                                }else{
                                    layout.setNameFile(files[i]);
                                    download(url + files[i], paths[i] + files[i]);
                                }
                                down[i] = true;
                                // exec keeps the index equal to execute: for example, execute 2
                                // with three files leaves exec at 2, and exec stays 0 when no
                                // index matches.
                                exec = Integer.parseInt(execute) == i ? i : exec;
                            } 
                        }
                        // Replaces path and file with the entry chosen by execute, so the launch
                        // below starts that one file.
                        if(execute != null && Integer.parseInt(execute) == exec){
                            path = paths[exec];
                            file = files[exec];
                        }
                    }else{
                        layout.setTitleLayout("Parametros incorretos!!!");
                        layout.setValue(30800000, 30800000);
                    }
                }else{
                    File verify = new File(path + file);
                    if(verify.exists()){
                        verify.delete();
                        layout.setNameFile(file);
                        download(url + file, path + file);
                    }else{
                        layout.setNameFile(file);
                        download(url + file, path + file);
                    }
                }
                // Launching needs a non-empty execute, and values of 0 or less skip starting path
                // plus file.
                if(execute != null && ! execute.equals("")){
                    if(transfer){
                        Runtime.getRuntime().exec("cmd.exe /c java -jar Transferencia.jar");
                    }
                    if(Integer.parseInt(execute) > 0){
                           Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", path + file});
                    }
                }
            } catch (IOException ex) {
                layout.setTitleLayout("Falha no Download do Arquivo!!!");
                layout.setValue(30800000, 30800000);
                failed = true;
            }
            // On failure the local version is written back unchanged, so the next run still sees
            // the server as newer and tries again.
            modifyVersion(failed ? versionLocal : versionServer);
            // Sent after modifyVersion so that municipio carries the city from ecg.ini; the report
            // goes out whether or not the download failed.
            smtp.sendMail(municipio, params, versionServer);
            layout.setVisible(false);
        }
        // The downloaded configuration is removed on this normal exit, so the next run fetches a
        // fresh copy.
        delete("configuration.ini");
        System.exit(0);
    }
    
    /**
     * Sends a single four-byte big-endian int to a service on localhost port 7001. Connection and
     * write errors are only printed, so the update continues when nothing is listening.
     */
    private static void commandSocket(int value){
         Socket client = null;
         DataOutputStream outStr = null;
         try {
             client = new Socket("localhost", 7001);
             outStr = new DataOutputStream(client.getOutputStream());
             System.out.print("Enviando " + value);
             outStr.writeInt(value);
         } catch (UnknownHostException ex) {
             System.out.println(ex);
         } catch (IOException ex) {
             System.out.println(ex);
         }finally {
             try {
                 if (outStr != null) {
                     outStr.flush();
                     outStr.close();
                 }
                 if (client != null) {
                     client.close();
                 }
             } catch (IOException ex) {
                 Logger.getLogger(Execute.class.getName()).log(Level.SEVERE, null, ex);
             }
         } 
    }

    /**
     * Reads the four keys from configuration.ini and returns null when the file is missing or
     * unreadable; keys absent from the file give null entries.
     */
    private static String[] getParams(){
        Properties prop = null;
        Reader reader = null;
        String[] params = null;
        try {
            reader = new FileReader(new File("configuration.ini"));
            prop = new Properties();
            prop.load(reader);
            params = new String[4];
            params[0] = prop.getProperty("URL");
            params[1] = prop.getProperty("path");
            params[2] = prop.getProperty("file");
            params[3] = prop.getProperty("execute");
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }finally {
            try {
                if(reader != null){
                    reader.close();
                }
            } catch (IOException ex) {
            }
        }
        return params;
    }
    
    /**
     * Returns the version key from the local ecg.ini, or null when the file or key is missing,
     * which makes main exit.
     */
    private static String getVersionLocal(){
        Properties prop = null;
        Reader reader = null;
        String version = null;
        try {
            reader = new FileReader(new File("ecg.ini"));
            prop = new Properties();
            prop.load(reader);
            version = prop.getProperty("version");
        } catch (FileNotFoundException ex) {
        }catch(IOException ex){
        }finally {
            try {
                if(reader != null){
                    reader.close();
                }
            } catch (IOException ex) {
            }
        }
        return version;
    }

    /**
     * Copies SERVER/configuration.ini to the working directory in 1 KB chunks; on failure only the
     * dialog title changes, and getParams later finds no file.
     */
    private static void create(){
        URL link = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            link = new URL(SERVER + "/configuration.ini");
            inStream = link.openStream();
            outStream = new FileOutputStream("configuration.ini");
            byte[] buffer = new byte[1024];
            int len;
            while((len = inStream.read(buffer)) >= 0){
                outStream.write(buffer, 0, len);
            }
        } catch (MalformedURLException ex) {
            layout.setTitleLayout("Falha no Download do Arquivo de Configuração!!!");
        } catch (IOException ex) {
            layout.setTitleLayout("Falha no Download do Arquivo de Configuração!!!");
        }finally {
            try {
                if(inStream != null){
                    inStream.close();
                }
                if(outStream != null){
                    outStream.close();
                }
            } catch (IOException ex) {
                layout.setTitleLayout("Falha ao Salvar o Arquivo de Configuração!!!");
            }
        }
    }

    /**
     * Downloads version.ini to a temporary local file, reads its version key and deletes the file
     * in the finally block. Returns an empty string when the download fails.
     */
    private static String getVersionServer(){
        URL link = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        Properties prop = null;
        Reader reader = null;
        String version = "";
        try {
            link = new URL(SERVER + "/version.ini");
            inStream = link.openStream();
            outStream = new FileOutputStream("version.ini");
            byte[] buffer = new byte[1024];
            int len;
            while((len = inStream.read(buffer)) >= 0){
                outStream.write(buffer, 0, len);
            }
            // The streams are closed here so the written file is complete before FileReader opens
            // it.
            if(inStream != null && outStream != null){
                inStream.close();
                outStream.close();
            }
            reader = new FileReader(new File("version.ini"));
            prop = new Properties();
            prop.load(reader);
            version = prop.getProperty("version");
        } catch (MalformedURLException ex) {
            layout.setTitleLayout("Falha no Download do Arquivo de Versão!!!");
        } catch (IOException ex) {
            layout.setTitleLayout("Falha no Download do Arquivo de Versão!!!");
        }finally {
            try {
                if(inStream != null){
                    inStream.close();
                }
                if(outStream != null){
                    outStream.close();
                }
                if(reader != null){
                    reader.close();
                }
                delete("version.ini");
            } catch (IOException ex) {
                layout.setTitleLayout("Falha ao Salvar o Arquivo de Versão!!!");
            }
        }
        return version;
    }
    
    /**
     * Removes the file if present; the result of File.delete is ignored, so a file that cannot be
     * removed stays without any report.
     */
    private static void delete(String file){
        File f = new File(file);
        if(f.exists()){
            f.delete();
        }
    }
    
    /**
     * Copies url to path one byte at a time and updates the bar after each byte, using
     * Content-Length as the maximum, which is -1 when the server omits it. Only a malformed URL is
     * turned into a plain IOException here; other IO errors pass to the caller unchanged.
     */
    private static boolean download(String url, String path) throws IOException{
        URL link = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        int unByte = 0;
        boolean validate = false;
        try {
            link = new URL(url);
            URLConnection connection = link.openConnection();
            inStream = connection.getInputStream();
            outStream = new FileOutputStream(path);
            int i = 0;
            int max = connection.getContentLength();
            layout.setTitleLayout("AGUARDE!!!");
            while((unByte = inStream.read()) != -1){
                outStream.write(unByte);
                layout.setValue(i, max);
                i++;
            }
            validate = true;
        } catch (MalformedURLException ex) {
            layout.setTitleLayout("Falha no Download do Arquivo!!!");
            throw new IOException();
        }finally {
            try {
                if(inStream != null){
                    inStream.close();
                }
                if(outStream != null){
                    outStream.close();
                }
            } catch (IOException ex) {
                layout.setTitleLayout("Falha ao Salvar o Arquivo!!!");
            }
        }
        return validate;
    }
    
    /**
     * Rebuilds ecg.ini from five keys in a fixed order with version replaced, and as a side effect
     * stores city in municipio. Any other keys are dropped, and a missing key is written as the
     * text null. All exceptions are swallowed, so a failure leaves ecg.ini either as it was or
     * deleted.
     */
    private static void modifyVersion(String version){
        Reader reader = null;
        Writer writer = null;
        Properties prop = null;
        StringBuffer text = null;
        try {
            reader = new FileReader(new File("ecg.ini"));
            prop = new Properties();
            prop.load(reader);
            text = new StringBuffer();
            municipio = prop.getProperty("city");
            text.append("city=" + prop.getProperty("city") + "\r\n");
            text.append("file-path=" + prop.getProperty("file-path") + "\r\n");
            text.append("error-path=" + prop.getProperty("error-path") + "\r\n");
            text.append("extentions=" + prop.getProperty("extentions") + "\r\n");
            text.append("version=" + version);
            // The reader is closed before the delete, so the file is no longer held open when it
            // is removed.
            reader.close();
            delete("ecg.ini");
            Thread.sleep(2000);
            writer = new FileWriter(new File("ecg.ini"));
            writer.write(text.toString());
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        } catch (InterruptedException ex) {
        }finally {
            try {
                if(writer != null){
                    writer.close();
                }
            } catch (IOException ex) {
            }
        }
    }
}
