/*
 * Compiles a line-based template read from a stream into a tree of expressions, then evaluates
 * that tree to text. build hands the stream to the inner Compiler, which splits it into lines and
 * checks that the first line is the ###textreport### marker. The Compiler then turns each line
 * into an expression, and nests the lines that follow a block opener under it until a closing '}'
 * line. build also creates the ExecutionContext, and run evaluates the tree against it, runs the
 * context's cleanup tasks and returns its output. Delimiter finds the balanced parentheses that
 * hold each directive's arguments.
 */
package org.telmetec.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telmetec.lang.Expression;
import org.telmetec.lang.ExpressionList;
import org.telmetec.lang.FunctionExpression;
import org.telmetec.lang.GroupBandExpression;
import org.telmetec.lang.GroupExpression;
import org.telmetec.lang.IfExpression;
import org.telmetec.lang.JSExpression;
import org.telmetec.lang.LoopExpression;
import org.telmetec.lang.NewLineExpression;
import org.telmetec.lang.TextExpression;
import org.telmetec.lang.VariableExpression;

public class TextModel {

	/**
	 * Root of the compiled tree, created with a null parent; run needs a model from build, since
	 * only build sets this and the context.
	 */
	private ExpressionList body;
	private ExecutionContext ectx;

	/**
	 * A fresh Compiler per call, because it keeps per-parse state: the lines, the read position
	 * and the JavaScript-block flag.
	 */
	public static TextModel build(InputStream in) throws Exception {
		TextModel m = new TextModel();
		Compiler c = m.new Compiler();
		m.body = c.compile(in);
		m.ectx = ExecutionContext.build();
		return m;
	}

	public ExecutionContext getExecutionContext() {
		return ectx;
	}

	/**
	 * Cleanup tasks run only after the whole body has been evaluated, and the output is read after
	 * them.
	 */
	public String run() throws Exception {
		body.eval(ectx);

		// invoca os cleanup taks no final da execução
		Collection<Runnable> cleanupTasks = ectx.getCleanupTasks();
		for (Runnable r : cleanupTasks) {
			r.run();
		}

		return ectx.getOut().get();
	}

	public void debug() {

	}

	/**
	 * Line reader and parser; lineIndex is the 1-based number of the last line read, and it is
	 * used for source lines and error messages.
	 */
	private class Compiler {

		List<String> lines = new ArrayList<String>();
		int lineIndex = 0, totalLines = 0;
		/**
		 * Not anchored, so it finds each $name( call anywhere in a line, and a line can hold
		 * several.
		 */
		Pattern regexOrdinary = Pattern.compile("\\$(\\w+)\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexBlockEnd = Pattern.compile("^\\s*\\}\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexElse = Pattern.compile("^\\s*\\}\\s*else\\s*\\{\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexConditionalBlock = Pattern.compile("^\\s*\\$(if|loop)+\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexGroup = Pattern.compile("^\\s*\\$group\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexGroupBand = Pattern.compile("^\\s*\\$(gheader|gfooter)+\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexVar = Pattern.compile("^\\s*\\$var\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexStartJS = Pattern.compile("^\\s*\\#javascript>>\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexEndJS = Pattern.compile("^\\s*\\#javascript<<\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexComment = Pattern.compile("^\\s*/#/", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		/**
		 * Accepts "name : type" with an optional "= expression" tail; for "x : t = 1" the groups
		 * are "x", "t" and "= 1", and group 3 is empty when there is no tail.
		 */
		Pattern regexDclValidation = Pattern.compile("^\\s*(\\w+)\\s*:\\s*(\\w+)\\s*($|=\\s*.+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern regexTemplateMark = Pattern.compile("^\\s*[#]{3,3}textreport[#]{3,3}\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		/**
		 * Set by the JavaScript start marker and cleared by the end marker; while it is set, '}'
		 * and else lines are not treated as block syntax.
		 */
		boolean insideJSBlock = false;

		// processa um bloco de expressões
		ExpressionList compile(InputStream in) throws Exception {
			// le todas as linhas do docuemnto
			buildLines(in);
			totalLines = lines.size();
			String firstLine = nextLine();
			if (firstLine == null) {
				throw new IllegalStateException("Arquivo modelo vazio.");
			}
			// The marker must be alone on the first line; nothing before it is skipped.
			Matcher m = regexTemplateMark.matcher(firstLine);
			if (!m.find()) {
				throw new IllegalStateException("Arquivo não parece ser um modelo válido. Não inicia com ###textreport###");
			}
			ExpressionList mainBody = new ExpressionList(null);
			process(mainBody);
			return mainBody;
		}

		/**
		 * Splits on \r, on \n or on \r\n, which counts once; "a\r\nb\n\nc" gives "a", "b", "",
		 * "c", and a trailing newline adds no empty last line.
		 */
		private void buildLines(InputStream in) throws Exception {
			StringBuffer curLineBuf = new StringBuffer();
			boolean lastCharWasCarriege = false;
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			int c;
			while ((c = reader.read()) != -1) {
				char ch = (char) c;
				if ((ch == '\r')) {
					// inclui o buffer da linha atual para a lista
					lines.add(curLineBuf.toString());
					curLineBuf.setLength(0);
					lastCharWasCarriege = true;
					continue;
				} else if (ch == '\n') {
					if (!lastCharWasCarriege) {
						lines.add(curLineBuf.toString());
						curLineBuf.setLength(0);
					}
				} else {
					curLineBuf.append(ch);
				}
				// Reset after every character other than \r, so only a \n that directly follows a
				// \r is merged into the same break.
				lastCharWasCarriege = false;
			}
			if (curLineBuf.length() > 0) {
				lines.add(curLineBuf.toString());
			}
		}

		/**
		 * Consumes lines until the '}' that closes parent and swallows that line; the outermost
		 * call ends at end of input, and nested bodies are read by recursion.
		 */
		private void process(Expression parent) {
			String line = null;
			while ((line = nextLine()) != null) {
				// ignora comentários no script
				if (regexComment.matcher(line).find()) {
					continue;
				}
				if (!insideJSBlock && regexBlockEnd.matcher(line).find()) {
					// indica termino do bloco
					return;
				}
				// The else line flips the open IfExpression to collect its following lines into
				// the false branch. The block itself still ends at the next '}'. Inside a
				// JavaScript block it is script content, as a lone '}' is.
				if (!insideJSBlock && regexElse.matcher(line).find()) {
					if (!(parent instanceof IfExpression)) {
						error("erro de sintaxe: 'else' sem 'if' relacionado.");
					}
					((IfExpression) parent).setCurrentCondition(false);
					continue;
				}
				// Checked whether or not a block is open, and it returns, which closes the
				// JSExpression's body.
				if (regexEndJS.matcher(line).find()) {
					insideJSBlock = false;
					// indica termino do bloco
					return;
				}
				Expression exp = buildExpression(line, parent);
				if (exp == null) {
					continue;
				}
				parent.addBodyExpression(exp);
				// Block expressions take the following lines as their body until their own '}'.
				if (exp.hasBody()) {
					process(exp);
				}
			}
		}

		/**
		 * The order of tests matters: the anchored directives are tried before regexOrdinary,
		 * which would also match "$group(" or "$var(". A line inside a JavaScript block still goes
		 * through these tests.
		 */
		private Expression buildExpression(String line, Expression parent) {
			// linha em branco vira uma quebra de linha
			if (line.length() == 0) {
				return new NewLineExpression(parent);
			}
			Matcher m = regexVar.matcher(line);
			if (m.find()) {
				return buildVariable(m, line, parent);
			}
			m = regexConditionalBlock.matcher(line);
			if (m.find()) {
				return buildConditionalExp(m, line, parent);
			}
			m = regexStartJS.matcher(line);
			if (m.find()) {
				return buildJSExp(m, line, parent);
			}
			m = regexGroup.matcher(line);
			if (m.find()) {
				return buildGroupExp(m, line, parent);
			}
			m = regexGroupBand.matcher(line);
			if (m.find()) {
				return buildGroupBandExp(m, line, parent);
			}
			m = regexOrdinary.matcher(line);
			if (m.find()) {
				return buildOrdinaryExp(m, line, parent);
			}
			// nenhuma expressão correspondente encontrada
			// trata como mero literal
			Expression defExp = new TextExpression(line + "\n", parent);
			defExp.setSourceLine(lineIndex);
			return defExp;
		}

		private Expression buildGroupBandExp(Matcher m, String line, Expression parent) {
			// Lowercased so that either case of gheader or gfooter gives the same band name.
			String name = m.group(1).trim().toLowerCase();
			if (!(parent instanceof GroupExpression)) {
				error("$" + name + "(): Deve ser filho direto de um $group()");
			}
			// Scanning starts at the match start and skips everything up to the first '('.
			Delimiter brackets = Delimiter.build(line, m.start(), '(', ')');
			validateBlockStart(line, brackets, name);
			return new GroupBandExpression(name, parent);
		}

		private Expression buildGroupExp(Matcher m, String line, Expression parent) {
			Delimiter brackets = Delimiter.build(line, m.start(), '(', ')');
			validateBlockStart(line, brackets, "group");
			return new GroupExpression(brackets.content, parent);
		}

		/**
		 * After the closing ')', the trimmed rest of the line must be exactly "{": "$if(x) {"
		 * passes, while "$if(x)" and "$if(x) { y" fail. A null bracket set throws before
		 * brackets.end is read.
		 */
		private void validateBlockStart(String line, Delimiter brackets, String name) {
			if (brackets == null) {
				error("$" + name + "(): Parênteses desbalanceados.");
			}
			String lineEnd = line.substring(brackets.end + 1).trim();
			if (lineEnd.length() > 0) {
				if (lineEnd.length() > 1) {
					error("$" + name + "(): esperado '{' mas encontrado '" + lineEnd + "'");
				}
				if (!lineEnd.startsWith("{")) {
					error("$" + name + "(): esperado '{' mas encontrado '" + lineEnd + "'");
				}
			} else {
				error("$" + name + "(): esperado '{' mas encontrado '" + lineEnd + "'");
			}
		}

		// um bloco javascript não pode ser aberto dentro de outro
		private Expression buildJSExp(Matcher m, String line, Expression parent) {
			if (insideJSBlock) {
				error("um bloco JavaScript não pode ser aberto dentro de outro");
			}
			// The flag stays set until a #javascript<< line is read.
			insideJSBlock = true;
			Expression e = new JSExpression(parent);
			e.setSourceLine(lineIndex);
			return e;
		}

		// expressoes ordinarias podem estar dentro de um script ou começar em um principal
		private Expression buildOrdinaryExp(Matcher m, String line, Expression parent) {
			ExpressionList el = new ExpressionList(parent);
			int textCount = 0;
			StringBuilder buf = new StringBuilder(line);
			int lastStart = 0;
			do {
				int start = m.start();
				if (start > lastStart) {
					TextExpression texp = new TextExpression(buf.substring(lastStart, start), el);
					el.addBodyExpression(texp);
					texp.setSourceLine(lineIndex);
					textCount++;
				}
				Delimiter brackets = Delimiter.build(buf, start, '(', ')');
				if (brackets == null) {
					error("$" + m.group(1) + "(): Parênteses desbalanceados.");
				}
				FunctionExpression fexp = new FunctionExpression(m.group(1), brackets.content, el);
				fexp.setSourceLine(lineIndex);
				el.addBodyExpression(fexp);
				// After the call text is removed, the next text segment starts where the call
				// began, so lastStart moves to start.
				buf.replace(start, brackets.end + 1, "");
				lastStart = start;
				m.reset(buf);
			} while (m.find());
			if (lastStart < buf.length()) {
				TextExpression texp = new TextExpression(buf.substring(lastStart), el);
				el.addBodyExpression(texp);
				texp.setSourceLine(lineIndex);
				textCount++;
			}
			// A line made only of calls, such as "$f(x)", gets no line break.
			if (textCount > 0) {
				//inclui um new line somente para expressoes com texto
				el.addBodyExpression(new NewLineExpression(el));
			}
			return el;
		}

		// expressões 'ifs' podem estar dentro de um script ou começar em um principal
		private Expression buildConditionalExp(Matcher m, String line, Expression parent) {
			String name = m.group(1).trim().toLowerCase();
			Delimiter brackets = Delimiter.build(line, m.start(), '(', ')');
			validateBlockStart(line, brackets, name);
			Expression exp = null;
			if ("if".equals(name)) {
				exp = new IfExpression(brackets.content, parent);
			} else if ("loop".equals(name)) {
				String[] params = brackets.content.split(":");
				if (params.length != 2) {
					error("$" + name + "(): número incorreto de parametros");
				}
				exp = new LoopExpression(params[1].trim(), params[0].trim(), parent);
			} else {
				error("Comando de bloco desconhecido: " + name);
			}
			exp.setSourceLine(lineIndex);
			return exp;
		}

		// variaveis podem estar dentro de um script ou começar em um principal
		private Expression buildVariable(Matcher m, String line, Expression parent) {
			Delimiter brackets = Delimiter.build(line, m.start(), '(', ')');
			if (brackets == null) {
				error("$var(): Parênteses desbalanceados.");
			}
			Matcher vm = regexDclValidation.matcher(brackets.content);
			if (!vm.find()) {
				error("$var(): argumentos inválidos");
			}
			String varName = vm.group(1).trim();
			String varType = vm.group(2).trim();
			String attrExp = vm.group(3).trim();
			if (!VariableExpression.isKnownType(varType)) {
				error("$var(): tipo não suportado: " + varType);
			}
			if (attrExp.length() > 0) {
				// Drops the leading '=' of group 3, so "= 1" becomes "1".
				attrExp = attrExp.substring(1).trim();
			}
			VariableExpression d = new VariableExpression(varName, varType, attrExp, parent);
			// uma variável pode conter outras variaveis no seu corpo
			// isso deve ser tratado no metodo eval() da VariableExpression
			String lineEnd = line.substring(brackets.end + 1).trim();
			if (lineEnd.length() > 0) {
				if (lineEnd.length() > 1) {
					error("$var(): corpo inválido");
				}
				if (!lineEnd.startsWith("{")) {
					error("$var(): esperado vazio ou '{' mas encontrado '" + lineEnd + "'");
				}
				d.setHasBody(true);
			}
			if ((!d.hasBody()) && (VariableExpression.requiresBody(varType))) {
				error("$var(): tipo " + varType + " exige um corpo na declaração");
			}
			d.setSourceLine(lineIndex);
			return d;
		}

		/**
		 * Post-increment leaves lineIndex at the number of the line just returned; returns null
		 * once all lines are read.
		 */
		private String nextLine() {
			String result = null;
			if (lineIndex < totalLines) {
				result = lines.get(lineIndex++);
			}
			return result;
		}

		private void error(String msg) {
			throw new IllegalStateException("Erro: linha[" + lineIndex + "]-> " + msg);
		}
	}

	/**
	 * start and end are the indexes of the opening character and of its matching close, and
	 * content is the trimmed text between them, with nested pairs kept. For "$f(a(b)) x" from 0
	 * this gives start 2, end 7 and content "a(b)". The result is null if a close comes before any
	 * open or if the pair never closes.
	 */
	private static class Delimiter {

		int end;
		int start;
		String content;

		private static Delimiter build(CharSequence s, int startOn, char cStart, char cEnd) {
			StringBuilder buf = new StringBuilder();
			int opened = 0, closed = 0;
			int len = s.length();
			Delimiter result = new Delimiter();
			for (int i = startOn; i < len; i++) {
				char c = s.charAt(i);
				if (c == cStart) {
					if (opened == 0) {
						result.start = i;
					} else {
						buf.append(c);
					}
					opened++;
				} else if (c == cEnd) {
					if (++closed == opened) {
						result.end = i;
						result.content = buf.toString().trim();
						return result;
					} else if (closed > opened) {
						return null;
					} else {
						buf.append(c);
					}
				} else {
					if (opened > 0) {
						buf.append(c);
					}
				}
			}
			return null;
		}
	}
}
