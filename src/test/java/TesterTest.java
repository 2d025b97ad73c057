/*
 * Runs Tester.main on a background thread against a temporary directory that holds a model and an
 * env_vars.js, then polls print.out after each edit of the model. System properties point Tester
 * at that directory and at an in-memory H2 database in Oracle mode. The test expects the quem
 * variable from env_vars.js to reach the model, and a non-boolean condition to produce an error
 * report instead of text.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TesterTest {

    @Test
    void rendersTheModelIntoPrintOutOnEveryChange(@TempDir Path dir) throws Exception {
        Path model = dir.resolve("teste_imp_II.txt");
        Path out = dir.resolve("print.out");
        Files.writeString(dir.resolve("env_vars.js"), "var quem = 'mundo';\n");
        Files.writeString(model, "###textreport###\nola $p(quem)\n");
        System.setProperty("textreport.path", dir + File.separator);
        System.setProperty("textreport.driver", "org.h2.Driver");
        System.setProperty("textreport.url", "jdbc:h2:mem:tester;MODE=Oracle");
        Thread tester = new Thread(() -> Tester.main(new String[0]));
        tester.start();
        try {
            await(out, "ola mundo\n");
            change(model, "###textreport###\ntchau $p(quem)\n");
            await(out, "tchau mundo\n");
            change(model, "###textreport###\n$if(quem) {\n}\n");
            await(out, "ERRO:\nlinha[2] $if(): Condição deve ser do tipo boleano.");
        } finally {
            tester.interrupt();
            tester.join();
        }
    }

    private static void change(Path model, String text) throws Exception {
        long before = model.toFile().lastModified();
        Files.writeString(model, text);
        // Moves the modification time 5 seconds past its old value, so the edit reads as newer
        // even when the write lands within the file system's timestamp resolution.
        model.toFile().setLastModified(before + 5000);
    }

    private static void await(Path out, String start) throws Exception {
        String text = "";
        // Reads the file up to 100 times, 100 ms apart, which is about 10 seconds in all; a
        // missing file counts as empty text.
        for (int i = 0; i < 100 && !text.startsWith(start); i++) {
            Thread.sleep(100);
            text = Files.exists(out) ? Files.readString(out) : "";
        }
        assertTrue(text.startsWith(start), text);
    }
}
