/*
 * Stand-ins for the servers the app talks to, which can't be had here: the web API (WebApi), the
 * print server (PrintServer) and an FTP server (Apache FtpServer) over the same data folder, all
 * on 127.0.0.1. Ports and folders come from stubs/standins.properties; a port of 0 takes a free
 * one. Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandIns
 */
package standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class StandIns {
    public final WebApi webApi;
    public final PrintServer printServer;
    private final FtpServer ftpServer;
    private final Listener ftpListener;

    public StandIns(Properties settings) throws Exception {
        File data = new File(settings.getProperty("data"));
        webApi = new WebApi(Integer.parseInt(settings.getProperty("web_port")), data, new File(settings.getProperty("images")));
        printServer = new PrintServer(Integer.parseInt(settings.getProperty("print_port")));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(Integer.parseInt(settings.getProperty("ftp_port")));
        ftpListener = listener.createListener();
        factory.addListener("default", ftpListener);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(settings.getProperty("ftp_user"));
        user.setPassword(settings.getProperty("ftp_password"));
        user.setHomeDirectory(data.getAbsolutePath());
        users.save(user);
        factory.setUserManager(users);
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    public int ftpPort() {
        return ftpListener.getPort();
    }

    public void stop() {
        webApi.stop();
        printServer.stop();
        ftpServer.stop();
    }

    public static Properties settings(String path) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = new StandIns(settings(args.length > 0 ? args[0] : "stubs/standins.properties"));
        System.out.println("web API: http://127.0.0.1:" + standIns.webApi.port() + "/web_api, config files under /config/");
        System.out.println("print server: 127.0.0.1:" + standIns.printServer.port());
        System.out.println("FTP server: 127.0.0.1:" + standIns.ftpPort());
        System.out.println("Ctrl-C stops them.");
        Thread.currentThread().join();
    }
}
