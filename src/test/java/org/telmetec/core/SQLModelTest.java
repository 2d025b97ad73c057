/*
 * Checks sql variables of the template language, and DefaultSQLType itself, against an in-memory
 * H2 database in Oracle mode. One connection is opened before all tests and closed after them, and
 * it holds the cli and nota tables, which every test only reads. Model tests go through
 * TextModelTest.render, whose factory wraps each sql text in a DefaultSQLType on this connection.
 * The last test drives DefaultSQLType directly.
 */
package org.telmetec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telmetec.core.TextModelTest.render;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLModelTest {

    static Connection c;

    @BeforeAll
    static void createTables() throws Exception {
        c = DriverManager.getConnection("jdbc:h2:mem:sqlmodel;MODE=Oracle");
        try (Statement st = c.createStatement()) {
            st.execute("create table cli (id int, nome varchar(20), cidade varchar(20), valor number(10,2))");
            st.execute("insert into cli values (1, 'Ana', 'Recife', 10.5), (2, 'Bia', 'Recife', 20), (3, 'Caio', 'Olinda', 7.25)");
            st.execute("create table nota (id int, emissao date, dados clob)");
            // Row 1 carries a date and an XML clob with two det elements; row 2 has nulls in both,
            // for the null cases.
            st.execute("insert into nota values (1, date '2026-01-15', '<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><nota><det><nome>Caneta</nome></det><det><nome>Lápis</nome></det></nota>'), (2, null, null)");
        }
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
    }

    @Test
    void bindsModelVariablesAndLoopsOverTheRows() throws Exception {
        // :minv and :cid are bound as parameters, while {ordem} is pasted into the text, so the
        // rows are Ana (10.5) and Bia (20), ordered by id. On Ana, r$next is Bia and the names
        // differ. On Bia, the last row, the expected text shows r$next.NOME equal to r.NOME and
        // r$last giving Ana.
        assertEquals("Ana antes de Bia\nBia depois de Ana\n", render("""
                ###textreport###
                $var(minv: number = 5)
                $var(cid: string = "Recife")
                $var(ordem: string = "id")
                $var(q: sql) {
                  select nome from cli where valor > :minv and cidade = :cid order by {ordem}
                }
                $loop(r : q) {
                $if(r$next.NOME != r.NOME) {
                $p(r.NOME) antes de $p(r$next.NOME)
                } else {
                $p(r.NOME) depois de $p(r$last.NOME)
                }
                }
                """, c));
    }

    @Test
    void readsTheCurrentRowWithTheGetters() throws Exception {
        // Id 1 joins nota row 1. Id 9 matches no row, and the getters then give an empty string,
        // 0, 0.0 and null; without a style, null prints as null.
        assertEquals("[Ana|1|10.5|15/01/2026]\n[|0|0.0|null]\n", render("""
                ###textreport###
                $var(q: sql) {
                  select c.id, c.nome, c.valor, n.emissao from cli c join nota n on n.id = c.id where c.id = :id
                }
                $eval(q.setParam("id", 1).exec())
                [$p(q.string("NOME"))|$p(q.integer("ID"))|$p(q.number("VALOR"))|$p(q.date("EMISSAO"), "type:date;to_format:dd/MM/yyyy")]
                $eval(q.setParam("id", 9).exec())
                [$p(q.string("NOME"))|$p(q.integer("ID"))|$p(q.number("VALOR"))|$p(q.date("EMISSAO"))]
                """, c));
    }

    @Test
    void loopsOverTheXmlOfAClob() throws Exception {
        String model = """
                ###textreport###
                $var(n: number = 1)
                $var(q: sql) {
                  select dados from nota where id = :n
                }
                $eval(q.exec())
                $var(doc: xml = q.xml('DADOS'))
                $loop(it : xmlList(doc, '//det')) {
                - $p(xmlText(it, 'nome'))
                }
                $p(xmlText(xmlElem(doc, '//det[2]'), 'nome'))
                $eval(n = 2)
                $eval(q.exec())
                [$p(q.xml('DADOS'))]
                """;
        // A line holding only a command adds no line break, so Lápis runs straight into [null].
        // After $eval(n = 2), the second exec binds the new value of n and reaches the row whose
        // clob is null.
        assertEquals("- Caneta\n- Lápis\nLápis[null]\n", render(model, c));
        // Only the loop's xmlText call is followed by '))' and a closing brace, so just that call
        // asks for a missing element.
        Exception e = assertThrows(IllegalStateException.class, () -> render(model.replace("'nome'))\n}", "'preco'))\n}"), c));
        assertTrue(e.getMessage().contains("Elemento 'preco' não encontrado."), e.getMessage());
    }

    @Test
    void closesEachGroupWithItsOwnLastRowOnEveryRun() throws Exception {
        String run = "== Recife ==\n  Ana\n  Bia\n-- fim Recife --\n== Olinda ==\n  Caio\n-- fim Olinda --\n";
        // The inner loop over q runs once per k, and the expected text repeats identically, so
        // each run starts its groups afresh. The header shows the first row of a city and the
        // footer shows its last row.
        assertEquals("passo 0\n" + run + "passo 1\n" + run, render("""
                ###textreport###
                $var(q: sql) {
                  select id, nome, cidade from cli order by id
                }
                $loop(k : 2) {
                passo $p(k)
                $loop(r : q) {
                $group(r.CIDADE) {
                $gheader() {
                == $p(r.CIDADE) ==
                }
                $gfooter() {
                -- fim $p(r.CIDADE) --
                }
                  $p(r.NOME)
                }
                }
                }
                """, c));
    }

    @Test
    void followsTheBindingRulesOfDefaultSQLType() throws Exception {
        DefaultSQLType q = new DefaultSQLType(c);
        q.setSql("select count(*) as total from cli where id > :x and id < :x + 2");
        // Both :x take 1.5, so the query counts ids above 1.5 and below 3.5, which are 2 and 3.
        q.setParam("x", 1.5).open();
        assertEquals(2, q.integer("TOTAL"));
        // Calling setParam with a name and no value is refused.
        assertThrows(IllegalStateException.class, () -> q.setParam("x"));

        DefaultSQLType nulo = new DefaultSQLType(c);
        nulo.setSql("select cast(:v as varchar(10)) as r from dual");
        // NullParameter.TEXT binds a null, and the cast returns it as a null string.
        nulo.setParam("v", DefaultSQLType.NullParameter.TEXT).open();
        assertEquals(null, nulo.string("R"));

        DefaultSQLType porId = new DefaultSQLType(c);
        porId.setSql("select c.id, c.nome, c.valor, n.emissao, n.dados from cli c left join nota n on n.id = c.id where c.id = :id");
        porId.setParam("id", 1).open();
        // Keys are the upper-case column names. Values come back as Integer, Double, a Timestamp
        // at midnight and, for the clob, a String.
        Map<String, Object> row = porId.getFieldValues();
        assertEquals(1, row.get("ID"));
        assertEquals("Ana", row.get("NOME"));
        assertEquals(10.5, row.get("VALOR"));
        assertEquals(Timestamp.valueOf("2026-01-15 00:00:00"), row.get("EMISSAO"));
        assertTrue(((String) row.get("DADOS")).startsWith("<?xml"));
        porId.close();
    }
}
