/*
 * Compiles template texts with TextModel.build, runs them and compares the output with expected
 * strings. The tests cover formatting, loops, groups, conditions, JavaScript blocks, padding and
 * error messages. Each model starts with ###textreport###, and the lines after it are literal text
 * or $-commands. SQLModelTest reuses the render helpers.
 */
package org.telmetec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TextModelTest {

    @BeforeAll
    static void englishLocale() {
        // Sets the default locale for the whole JVM, so number formats group with commas and use a
        // dot for decimals, as in 3,001.50.
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Compila e roda o modelo como o Tester faz, com as SQLs sobre a conexão informada. */
    static String render(String model, Connection c) throws Exception {
        TextModel m = TextModel.build(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)));
        // Each sql text the model declares gets its own DefaultSQLType on the given connection.
        m.getExecutionContext().setSqlTypeFactory(sql -> {
            SQLType xsql = new DefaultSQLType(c);
            xsql.setSql(sql);
            return xsql;
        });
        return m.run();
    }

    static String render(String model) throws Exception {
        // Passes a null connection, for models that declare no sql variables.
        return render(model, null);
    }

    @Test
    void formatsVariablesAndLoopsOverANumber() throws Exception {
        // 3 × 1000.5 = 3001.5 formats as 3,001.50, which is eight characters, right-aligned in ten
        // with dots. Month 0 is January, as in JavaScript's Date. $loop(i : 3) yields 0, 1 and 2.
        assertEquals("Valor ..3,001.50 em 15/01/2026\nitem 0 007\nitem 1 007\nitem 2 007\n", render("""
                ###textreport###
                $var(x: number = 3)
                $var(d: date = new Date(2026, 0, 15))
                Valor $p(x * 1000.5, "type:number;to_format:#,##0.00;size:10;align:right;fill:.") em $p(d, "type:date;to_format:dd/MM/yyyy")
                $loop(i : x) {
                item $p(i) $padl("7", 3, "0")
                }
                """));
    }

    @Test
    void groupsTheItemsOfANumberLoop() throws Exception {
        // floor(i / 2) gives 0, 0, 1, 1, so there are two groups. The header prints with each
        // group's first i and the footer with its last. Output from $evalp adds no line break,
        // hence the explicit \n in the footer.
        assertEquals("[0: 0 1 :1]\n[2: 2 3 :3]\n", render("""
                ###textreport###
                $loop(i : 4) {
                $group(Math.floor(i / 2)) {
                $gheader() {
                $evalp("[" + i + ":")
                }
                $gfooter() {
                $evalp(" :" + i + "]\\n")
                }
                $evalp(" " + i)
                }
                }
                """));
    }

    @Test
    void keepsLiteralAndBlankLinesAndDropsCommentsWithAnyLineEnd() throws Exception {
        // CR LF, a lone CR and LF all end lines. The blank line stays, the /#/ line is dropped,
        // and the final unterminated line still gets a line break.
        assertEquals("ação\n\ndef\nghi\n", render("###textreport###\r\nação\r\n\r\n/#/ comentario\rdef\nghi"));
    }

    @Test
    void declaresVariablesWithAndWithoutValue() throws Exception {
        // When declared without a value, a string prints empty, a number prints 0 and an xml
        // prints null, while a date still holds a Date. Month 1 is February.
        assertEquals("[a||0|2.5|true|2020-02-03|null]\n", render("""
                ###textreport###
                $var(s: string = "a")
                $var(s2: string)
                $var(n: number)
                $var(n2: number = 2.5)
                $var(d: date)
                $var(d2: date = new Date(2020, 1, 3))
                $var(x: xml)
                [$p(s)|$p(s2)|$p(n)|$p(n2)|$evalp(d instanceof Date)|$p(d2, "type:date;to_format:yyyy-MM-dd")|$p(x)]
                """));
    }

    @Test
    void appliesStyleVariablesAndInlineStyles() throws Exception {
        // 2.5 with the format 000.0 gives 002.5, centred in 8 with the odd spare star on the
        // right. Text with no alignment pads on the right with spaces, and text longer than the
        // size is cut to it. The blank line in the style body is accepted.
        assertEquals("[*002.5**][000ab][ab  ][abc][2026-12-25]\n", render("""
                ###textreport###
                $var(st: style) {
                  type: number;
                  to_format: 000.0;
                  size: 8;

                  align: center;
                  fill: *;
                }
                [$p(2.5, st)][$p("ab", "size:5;align:right;fill:0")][$p("ab", "size:4")][$p("abcdef", "size:3;align:left")][$p("25/12/2026", "type:date;from_format:dd/MM/yyyy;to_format:yyyy-MM-dd")]
                """));
    }

    @Test
    void choosesTheIfOrTheElseBranch() throws Exception {
        // With n = 2, the first condition holds and the second does not.
        assertEquals("sim\nnao\n", render("""
                ###textreport###
                $var(n: number = 2)
                $if(n > 1) {
                sim
                } else {
                nao
                }
                $if(n > 5) {
                sim
                } else {
                nao
                }
                """));
    }

    @Test
    void runsJavaScriptBlocksAndEvalCalls() throws Exception {
        // total, declared in the script, stays visible to the later $eval and $evalp, and
        // outbuf.add writes straight to the output.
        assertEquals("total=6\ndobro=12", render("""
                ###textreport###
                #javascript>>
                var total = 0;
                for (var k = 1; k <= 3; k++) {
                  total += k;
                }
                outbuf.add("total=" + total + "\\n");
                #javascript<<
                $eval(total = total * 2)
                $evalp("dobro=" + total)
                """));
    }

    @Test
    void leavesAnElseInsideAJavaScriptBlockToTheScript() throws Exception {
        // Inside the block, else belongs to the script and is not paired with an $if.
        assertEquals("t=012\n", render("""
                ###textreport###
                #javascript>>
                var t = "";
                for (var i = 0; i < 3; i++) {
                  t += i;
                }
                if (t.length > 2) {
                  outbuf.add("t=" + t + "\\n");
                } else {
                  outbuf.add("curto\\n");
                }
                #javascript<<
                """));
    }

    @Test
    void padsAndRepeatsText() throws Exception {
        // $line(2) gives two line breaks, and padc puts the odd pad character on the right.
        assertEquals("[\n\n][007][ab..][-ab--][====]\n", render("""
                ###textreport###
                [$line(2)][$padl("7", 3, "0")][$padr("ab", 4, ".")][$padc("ab", 5, "-")][$replicate("=", 4)]
                """));
    }

    @ParameterizedTest
    @CsvSource(delimiterString = " => ", value = {
            "'' => Arquivo modelo vazio.",
            "texto => Não inicia com ###textreport###",
            "###textreport###|} else { => Erro: linha[2]-> erro de sintaxe: 'else' sem 'if' relacionado.",
            "###textreport###|$var(a: texto) => Erro: linha[2]-> $var(): tipo não suportado: texto",
            "###textreport###|$var(q: sql) => Erro: linha[2]-> $var(): tipo sql exige um corpo",
            "###textreport###|$var(s: style) => Erro: linha[2]-> $var(): tipo style exige um corpo",
            "###textreport###|$if(true)|} => Erro: linha[2]-> $if(): esperado '{' mas encontrado ''",
            "###textreport###|$loop(5) {|} => Erro: linha[2]-> $loop(): número incorreto de parametros",
            "###textreport###|$gheader() {|} => Erro: linha[2]-> $gheader(): Deve ser filho direto de um $group()",
            "###textreport###|#javascript>>|#javascript>> => Erro: linha[3]-> um bloco JavaScript não pode ser aberto dentro de outro",
            "###textreport###||$if(1) {|} => linha[3] $if(): Condição deve ser do tipo boleano.",
            "###textreport###|$nada(1) => linha[2] $nada(): Erro ao executar função.",
            "###textreport###|$p(1, \"to_format:0\") => $p(): Para usar style.toFormat então informe style.type",
            "###textreport###|$p(1, \"size:3;align:meio\") => Style.align inválido: meio"
    })
    void reportsCompileAndRunErrors(String model, String message) {
        // Each '|' becomes a line break before rendering, so no case can contain a literal '|'.
        Exception e = assertThrows(IllegalStateException.class, () -> render(model.replace('|', '\n')));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
