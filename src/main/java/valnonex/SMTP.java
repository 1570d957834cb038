/*
 * Sends a plain-text update report by SMTP over SSL with Apache Commons Email, listing the city,
 * the current date and time, the configuration parameters and the version. A send failure is
 * written to log.txt and to java.util.logging instead of being thrown, so the caller always
 * continues.
 */
package valnonex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class SMTP {
    /**
     * The host and port can be overridden with the system properties smtp.host and smtp.port; the
     * same port is used for both the plain and SSL settings.
     */
    private static final String HOST = System.getProperty("smtp.host", "smtp.gmail.com");

    private static final String FROM = "notify@updates.example";

    private static final String USER = "notify.user";

    private static final String PASS = "PASSWORD_PLACEHOLDER";

    private static final String TO = "notify@updates.example";

    private static final int PORT = Integer.getInteger("smtp.port", 465);

    /**
     * params must hold at least three entries for the subject and four for the body, in the order
     * URL, path, file, execute.
     */
    public void sendMail(String municipio, String[] params, String version) {
       Email email = null;
        try {
            email = new SimpleEmail();
            email.setDebug(false);
            // With SSL enabled, the connection uses the port given to setSslSmtpPort.
            email.setSSL(true);
            email.setHostName(HOST);
            email.setAuthentication(USER, PASS);
            email.setSmtpPort(PORT);
            email.setSslSmtpPort(String.valueOf(PORT));
            email.setFrom(FROM);
            email.addTo(TO);
            email.setSubject(subject(params[2]));
            email.setMsg(getMessage(municipio, params, version));
            email.send();
        } catch (EmailException ex) {
            createLog(ex);
            Logger.getLogger(SMTP.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Lines end with CR LF; the blank line after the time separates the date header from the
     * parameters.
     */
    private String getMessage(String municipio, String[] params, String version) {
        StringBuffer message = new StringBuffer();
        message.append("Município: " + municipio + "\r\n");
        message.append("Data: " + getDate() + "\r\n");
        message.append("Hora: " + getHour() + "\r\n \r\n");
        message.append("URL: " + params[0] + "\r\n");
        message.append("Caminho(s): " + params[1] + "\r\n");
        message.append("Arquivo(s): " + params[2] + "\r\n");
        message.append("Posição do Arquivo a ser Executado: " + params[3] + "\r\n");
        message.append("Versão: " + version + "\r\n");
        return message.toString();
    }
    
    private String getDate(){
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(new Date());
    }
    
    private String getHour(){
        DateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date());
    }
    
    /**
     * Overwrites log.txt with the latest failure only, since FileWriter is opened without append;
     * write errors are ignored.
     */
    private void createLog(Throwable t){
        Writer writer = null;
        StringBuffer txt = null;
        try {
            writer = new FileWriter(new File("log.txt"));
            txt = new StringBuffer();
            txt.append("<--------------- LOG de FALHA-----------------> \r\n");
            txt.append("Data: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " \r\n");
            txt.append("Hora: " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " \r\n");
            txt.append("Erro: " + t);
            writer.write(txt.toString());
        } catch (IOException ex) {
        }finally{
            try {
                if(writer != null){
                    writer.flush();
                    writer.close();
                }
            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * Splits the file list on /-/ and joins it with spaces: for example, a.jar/-/b.jar gives
     * Atualização : a.jar b.jar with a trailing space, and a single name is kept whole.
     */
    public String subject(String subject){
        String[] str = subject.split("/-/");
        StringBuffer text = new StringBuffer("Atualização : ");
        for(String s : str){
            text.append(s + " ");
        }
        return text.toString();
    }
}
