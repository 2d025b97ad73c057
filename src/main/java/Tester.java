/*
 * Watches a template file under a configurable base directory and rebuilds the text report each
 * time the file's modification time changes. main opens one JDBC connection from system properties
 * and polls once a second. translateModel builds a TextModel from the file, gives it a factory
 * whose queries all run on that connection, evaluates an environment script through injectEnv, and
 * writes either the rendered text or an error message to the output file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;

import org.telmetec.core.DefaultSQLType;
import org.telmetec.core.SQLType;
import org.telmetec.core.SQLTypeFactory;
import org.telmetec.core.TextModel;

public class Tester {

    /**
     * Base directory for the template, the environment script and the output. File names are
     * appended directly, so the value must end with a path separator.
     */
    private static final String PATH = System.getProperty("textreport.path", "D:\\DOCUMENTACAO\\OS613665_658577_659405_NFE2_NFE3_NFCE\\TextReport-prj-v2\\");

    public static void main(String[] args) {

        try {
            File f = new File(PATH + "teste_imp_II.txt");
            // lastModified returns zero for a missing file, and this starts at zero, so the first
            // poll after the file appears triggers a translation.
            long last = 0;

            Driver driver = (Driver) Class.forName(System.getProperty("textreport.driver", "oracle.jdbc.driver.OracleDriver")).newInstance();
            DriverManager.registerDriver(driver);
            Connection c = DriverManager.getConnection(System.getProperty("textreport.url", "jdbc:oracle:thin:@192.168.0.235:1521:ORCL"),
                    System.getProperty("textreport.user", "APP_USER"), System.getProperty("textreport.password", "CHANGE_ME"));

            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000);

                if (last != f.lastModified()) {
                    translateModel(f, c);
                    // Records the timestamp so an unchanged file is not translated again on the
                    // next poll.
                    last = f.lastModified();
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void translateModel(File f, Connection c) throws Exception {
        File fout = new File(PATH + "print.out");
        fout.createNewFile();

        PrintWriter pw = new PrintWriter(fout);
        try {

            @SuppressWarnings("resource")
            TextModel m = TextModel.build(new FileInputStream(f));
            m.getExecutionContext().setSqlTypeFactory(new SQLTypeFactory() {
                @Override
                public SQLType build(String sql) {
                    // Each SQL string gets its own DefaultSQLType, but all of them share the
                    // single connection opened in main.
                    SQLType xsql = new DefaultSQLType(c);
                    xsql.setSql(sql);
                    return xsql;
                }
            });

            // Runs before m.run so that names defined by the environment script already exist in
            // the model's script context when it executes.
            injectEnv(m);

            pw.write(m.run());
        } catch (Exception e) {
            e.printStackTrace();
            pw.write("ERRO:\n");
            String msg = e.getMessage();
            pw.write((msg == null ? "erro desconhecido" : msg));

        }
        pw.flush();
        pw.close();
        System.out.println("updated!");
    }

    private static void injectEnv(TextModel m) throws Exception {
        File fenv = new File(PATH + "env_vars.js");
        FileReader fr = new FileReader(fenv);
        StringBuilder buf = new StringBuilder();
        BufferedReader br = new BufferedReader(fr);
        String line = null;
        // Rebuilds the text with a newline after every line, so the last line is terminated too.
        while ((line = br.readLine()) != null) {
            buf.append(line).append('\n');
        }
        fr.close();
        m.getExecutionContext().evalJavaScript(buf.toString());
    }

}
