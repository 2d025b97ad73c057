/*
 * Evaluates a JavaScript condition and runs one of two child lists. Body expressions go to the
 * true list until setCurrentCondition(false) is called, and after that to the false list, so
 * whoever builds the tree must switch it at the else point. The inherited list is never filled or
 * evaluated here.
 */
package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

/**
 * Implementa uma expressão para um bloco $if.
 * 
 * A avaliação é feita em JavaScript conforme a
 * <code>ExecutionContext</code>. Formato: <code>$if('JS_expression')</code>
 */
public class IfExpression extends ExpressionList {

	private ExpressionList trueConditionBody = new ExpressionList(this);
	private ExpressionList falseConditionBody = new ExpressionList(this);

	private boolean currentCondition = true;

	private String condition;
	private int sourceLine;

	public IfExpression(String condition, Expression parent) {
		super(parent);
		this.condition = condition;
	}

	public void eval(ExecutionContext ctx) {
		if (testCondition(ctx)) {
			this.trueConditionBody.eval(ctx);
		} else {
			this.falseConditionBody.eval(ctx);
		}
	}

	private boolean testCondition(ExecutionContext ctx) {
		try {
			Object result = ctx.evalJavaScript(this.condition);
			// A non-boolean result, such as the number 1, is rejected. The error is reported and
			// the false branch runs.
			if (!(result instanceof Boolean)) {
				throw new IllegalStateException(
						"Condição deve ser do tipo boleano.");
			}
			return (Boolean) result;
		} catch (Exception e) {
			ctx.error("$if()", this, e.getMessage(), e);
		}
		// Reached only after an exception was passed to ctx.error and that call returned, so any
		// failure selects the false branch.
		return false;
	}

	public void setCurrentCondition(boolean b) {
		this.currentCondition = b;
	}

	@Override
	public void addBodyExpression(Expression e) {
		if (currentCondition) {
			this.trueConditionBody.addBodyExpression(e);
		} else {
			this.falseConditionBody.addBodyExpression(e);
		}
	}

	@Override
	public boolean hasBody() {
		return true;
	}

	@Override
	public String toString() {
		return "IfExpression [condition=" + condition + "]";
	}

	public int getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

}
