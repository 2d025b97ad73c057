/*
 * Repeats its body once per item of whatever the init expression returns: a DOM NodeList, a number
 * n giving the indices 0 to n-1, or an SQL result walked row by row. Before each pass it binds the
 * item under itemName and the previous item under itemName$last. For SQL it also binds the
 * following row under itemName$next. It sets hasMore so that nested groups can recognise the final
 * pass.
 */
package org.telmetec.lang;

import java.util.Iterator;
import java.util.Map;

import org.telmetec.core.ExecutionContext;
import org.telmetec.core.SQLType;
import org.telmetec.core.SQLUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementa uma expressão para um bloco <code>$loop()</code>.
 * 
 */
public class LoopExpression extends ExpressionList {

	private String initExp;
	private String itemName;
	
	private int sourceLine;
	private boolean hasMore;
	
	
	public LoopExpression(String onVar, String itemName, Expression parent) {
		super(parent);
		this.initExp = onVar;
		this.itemName = itemName;
	}

	public void eval(ExecutionContext ctx) {

		try {
			
			Object list = null;
			try {
				list = ctx.evalJavaScript(this.initExp);
			} catch (Exception e) {
				ctx.error("$loop()", this, "Erro ao executar inicializador.", e);
			}

			// If the initializer failed, or returned a type not handled here, list matches no
			// branch and the body never runs.
			if (list instanceof NodeList) {
				NodeList nl = (NodeList) list;
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					ctx.putVariable(this.itemName, n);
					// On the first item $last is the item itself, because the index is clamped to
					// 0.
					ctx.putVariable(this.itemName + "$last", nl.item(Math.max(i - 1, 0)));
					hasMore = i < nl.getLength() - 1;
					super.eval(ctx);
				}
				ctx.unset(this.itemName);
			}else if (list instanceof Number) {
				int max = ((Number)list).intValue();
				for (int i=0; i<max; i++){
					ctx.putVariable(this.itemName, i);
					// The same clamp applies here: for n = 3 the passes bind (0,0), (1,0), (2,1),
					// and hasMore is true, true, false.
					ctx.putVariable(this.itemName + "$last", Math.max(i - 1, 0));
					hasMore = i < max - 1;
					super.eval(ctx);
				}
			}else if (list instanceof SQLType) {
				SQLType sql = (SQLType) list;
				ctx.putVariable(this.itemName, sql);
				if (SQLUtils.sqlOpen(sql, ctx)) {
					hasMore = false;
					Map<String, Object> lastRow = null;
					do {
						Map<String, Object> thisRow = sql.getFieldValues();
						doFieldsInjection(ctx, thisRow, this.itemName);
						// Advancing before the body runs lets hasMore and $next describe the row
						// after this one, while thisRow keeps the current values.
						hasMore = sql.next();
						if (lastRow != null) {
							doFieldsInjection(ctx, lastRow, this.itemName
									+ "$last");
						} else if (!hasMore) {
							doFieldsInjection(ctx, thisRow, this.itemName
									+ "$last");
						}
						if (hasMore) {
							doFieldsInjection(ctx, sql.getFieldValues(),
									this.itemName + "$next");
						}
						super.eval(ctx);
						lastRow = thisRow;
					} while (hasMore);
				}
				// Reached whether or not sqlOpen succeeded.
				sql.close();
			} 
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void doFieldsInjection(ExecutionContext ctx,
			Map<String, Object> fields, String varName) throws Exception {

		StringBuilder buf = new StringBuilder();
		// Rebuilds varName as a fresh object on each call. Each field value goes through a
		// temporary context variable varName_field and is copied in by name, so field id of row
		// gives row['id'] = row_id;.
		buf.append("var ").append(varName).append(" = {};");

		Iterator<Map.Entry<String, Object>>	ite = fields.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Object> entry = ite.next();

			String name = entry.getKey();
			String internalName = varName + "_" + name;
			ctx.putVariable(internalName, entry.getValue());
			buf.append(varName).append("['").append(name).append("']")
					.append(" = ").append(internalName).append(";");

			if (ite.hasNext()) {
				buf.append("\n");
			}
		}
		ctx.evalJavaScript(buf.toString());

		// remove variáveis
		Iterator<Map.Entry<String, Object>>	ite1 = fields.entrySet().iterator();
		while (ite1.hasNext()) {
			Map.Entry<String, Object> entry = ite1.next();
			String name = entry.getKey();
			String internalName = varName + "_" + name;
			ctx.unset(internalName);
		}

	}

	public boolean hasBody() {
		return true;
	}

	@Override
	public String toString() {
		return "LoopExpression [onVar=" + this.initExp + ", itemName="
				+ itemName + "]";
	}

	public int getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

	public String getItemName() {
		return itemName;
	}

	public boolean hasMore() {
		return hasMore;
	}

}
