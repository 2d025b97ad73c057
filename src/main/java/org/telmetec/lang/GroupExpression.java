/*
 * Prints group header and footer bands around the rows of an enclosing loop whenever a JavaScript
 * break expression changes value between iterations. On each pass it computes the key and compares
 * it with the stored one. On a change it closes the open group with the footer, shown against the
 * previous row, and opens a new one with the header. It then runs the body. The enclosing loop's
 * hasMore flag tells it when to close the final group.
 */
package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

/**
 * Implementa uma expressão group.
 * 
 * 
 */
public class GroupExpression extends ExpressionList {

	private int sourceLine;
	private LoopExpression parentLoop;
	private String breakExpression;
	private Expression groupHeader;
	private Expression groupFooter;
	/**
	 * Break key of the group currently open; null means no group is open.
	 */
	private Object current;

	public GroupExpression(String breakCondition, Expression parent) {
		super(parent);
		Expression pLoop = parent;
		// Climbs the parent chain to the nearest LoopExpression, whose hasMore flag and item name
		// the group depends on.
		while(pLoop != null &&  !(pLoop instanceof LoopExpression)){
			pLoop = pLoop.getParent();
		}
		if (pLoop == null){
			throw new IllegalStateException("group() deve ser utilizado dentro de um loop()");	
		}
		parentLoop = (LoopExpression) pLoop;
		this.breakExpression = breakCondition;
	}

	public void eval(ExecutionContext ctx) {

		try {
			Object breakConditionResult = null;
			try {
				breakConditionResult = ctx.evalJavaScript(breakExpression);
			} catch (Exception e) {
				ctx.error("group", this,"Erro ao avaliar expressão de quebra", e);
			}

			// Example with keys A, A, B: row 1 prints the header, row 2 prints only its body, and
			// row 3 prints the footer for A, then the header, the body and the final footer.
			if (this.current == null
					|| !this.current.equals(breakConditionResult)) {
				if (this.current != null) {
					evalFooter(ctx);
				}
				if (groupHeader != null) {
					groupHeader.eval(ctx);
				}
			}

			super.eval(ctx);
			
			// a última linha fecha o grupo com ela mesma e zera a quebra para a próxima execução do loop
			if (!parentLoop.hasMore()){
				if (groupFooter != null) {
					groupFooter.eval(ctx);
				}
				// Clearing the key makes the next run of the loop open a fresh group with a
				// header.
				breakConditionResult = null;
			}
			
			this.current = breakConditionResult;

		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void evalFooter(ExecutionContext ctx) throws Exception {
		if (groupFooter == null) {
			return;
		}
		String varName = parentLoop.getItemName();
		StringBuilder buf = new StringBuilder();
		// Swaps the loop item with its $last value so the footer sees the row that closed the
		// group, then puts the current row back.
		buf.append("var ").append(varName).append("$actual").append(" = ").append(varName).append(";");
		buf.append(varName).append(" = ").append(varName).append("$last").append(";");
		ctx.evalJavaScript(buf.toString());
		groupFooter.eval(ctx);
		buf = new StringBuilder();
		buf.append(varName).append(" = ").append(varName).append("$actual").append(";");
		ctx.evalJavaScript(buf.toString());
	}

	
	public boolean hasBody() {
		return true;
	}

	
	public int getSourceLine() {
		return sourceLine;
	}

	
	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

	@Override
	public void addBodyExpression(Expression e) {
		if (e instanceof GroupBandExpression) {
			// A band named gheader becomes the header and any other band name becomes the footer;
			// neither joins the body list.
			if ("gheader".equals(((GroupBandExpression) e).getBandName())) {
				this.groupHeader = e;
			} else {
				this.groupFooter = e;
			}
			return;
		}
		super.addBodyExpression(e);
	}


}
