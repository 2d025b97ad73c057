/*
 * Builds a script from the output of its body and runs it. Output is bookmarked, the body
 * expressions write their text, and the text written since the bookmark is taken back and
 * evaluated as JavaScript instead of being printed. Errors are reported through ctx.error.
 */
package org.telmetec.lang;

import java.util.ArrayList;
import java.util.List;

import org.telmetec.core.ExecutionContext;

/**
 * Implementa uma expressão javascript inline.
 * 
 * Possui um corpo de expressões que deve ser interpretado e avaliado como 
 * código Javascript.
 *
 */
public class JSExpression implements Expression {

	private List<Expression> body = new ArrayList<Expression>();
	private int sourceLine;
	
	private Expression parent;
	
	public JSExpression(Expression parent){
		this.parent = parent;
	}
	
	public void eval(ExecutionContext ctx) {
		try{
			ctx.getOut().bookmark();
			for (Expression e : this.body) {
				e.eval(ctx);
			}
			// Taken only after every body expression has run, so the script holds all of their
			// text in order.
			String bodyScript = ctx.getOut().restoreBookmark();
			ctx.evalJavaScript(bodyScript);
		}catch(Exception e){
			ctx.error("JavaScript inline()", this, "Erro ao executar bloco JavaScript.", e);
		}
	}

	public boolean hasBody() {
		return true;
	}

	public void addBodyExpression(Expression e) {
		body.add(e);
	}

	public int getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

	public Expression getParent() {
		return parent;
	}
	
}
