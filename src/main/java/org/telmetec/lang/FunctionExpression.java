/*
 * Turns a template function call into JavaScript run by the context and, for every name except
 * eval, appends the result to the output as text. Failures are reported through ctx.error instead
 * of propagating.
 */
package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

/**
 * Avalia uma função em <code>ExecutionContext</code>.
 */
public class FunctionExpression implements Expression {

	private String functionName;
	private String argExp;

	private int sourceLine;
	
	private Expression parent;

	public FunctionExpression(String functionName, String argExp, Expression parent) {
		this.functionName = functionName;
		this.argExp = argExp;
		this.parent= parent;
	}

	public void eval(ExecutionContext ctx) {
		try {
			// eval runs its argument only for its side effects and prints nothing; evalp prints
			// the result, writing null as the text "null".
			if (functionName.equals("eval")){
				ctx.evalJavaScript(argExp);
				return;
			}
			
			if (functionName.equals("evalp")) {
				Object result = ctx.evalJavaScript(argExp);
				ctx.getOut().add(result != null ? result.toString() : "null");
			}else{
				StringBuilder buf = new StringBuilder();
				// Any other name is called with the raw argument text, for example name fmt and
				// argument x, 2 become the script fmt(x, 2);.
				buf.append(functionName).append("(").append(this.argExp).append(");");
				ctx.getOut().add(ctx.evalJavaScript(buf.toString()).toString());
			}
		} catch (Exception e) {
			ctx.error("$" + functionName + "()",this, "Erro ao executar função.", e);
		}

	}

	public boolean hasBody() {
		return false;
	}

	public void addBodyExpression(Expression e) {
	}

	@Override
	public String toString() {
		return "FunctionExpression [functionName=" + functionName + ", argExp=" + argExp + "]";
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
