/*
 * Wraps a JavaScript engine and one script context whose engine-scope bindings hold every variable
 * the model uses. build creates the engine and installs fresh bindings. prepareEvalContext then
 * exposes this context as _ectx, a Functions instance as _ctxFunctions and the output buffer as
 * outbuf, and evaluates the bundled basics.js. The class also carries the SQLTypeFactory and a
 * list of cleanup tasks that callers register and fetch.
 */
package org.telmetec.core;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.telmetec.lang.Expression;

/**
 * Implementa o contexto de execução do modelo.
 * Esta classe encapsula o engine JavaScript.
 *
 */
public class ExecutionContext{
	
	private SimpleScriptContext ctx;
	private ScriptEngine engine;
	private SQLTypeFactory sqlTypeFactory;
	private OutBuffer out;
	private Collection<Runnable> cleanTasks=new ArrayList<Runnable>();
	
	private ExecutionContext(){}
	
	/**
	 * Cria e inicializa o contexto de execução.
	 * @return
	 * @throws Exception
	 */
	public static ExecutionContext build() throws Exception{
		ExecutionContext r=new ExecutionContext();
		final ScriptEngineManager manager = new ScriptEngineManager();
		// Requires a JavaScript engine registered with the ScriptEngineManager. Without one,
		// engine is null and createBindings throws.
		r.engine = manager.getEngineByName("JavaScript");
		r.ctx=new SimpleScriptContext();
		r.ctx.setBindings(r.engine.createBindings(), ScriptContext.ENGINE_SCOPE);
		r.out=new OutBuffer();
		r.prepareEvalContext();
		return r;
	}
			
	/**
	 * Adiciona uma tarefa de limpeza
	 * @param r
	 */
	public void addCleanupTask(Runnable r){
		cleanTasks.add(r);
	}
	
	/**
	 * Coleção de Runnable contendo as tarefas de limpeza
	 * @return
	 */
	public Collection<Runnable> getCleanupTasks(){
		return cleanTasks;
	}
	
	/**
	 * Buffer de saída
	 * @return
	 */
	public OutBuffer getOut() {
		return out;
	}
	
    /**
     * Método usado pelo engine para reportar um erro.
     * @param type
     * @param exp
     * @param msg
     * @param er
     */
    public void error(String type,Expression exp,String msg,Throwable er){
        String emsg=er.getMessage();
        Throwable cause=er;
        // Walks the whole cause chain and keeps the last non-null message. For example, if the
        // message is "A", its cause has none and that cause's cause has "B", emsg becomes "B". The
        // method always throws, prefixing the expression's source line.
        while(cause!=null && (cause=cause.getCause())!=null){
            if(cause.getMessage()!=null){
                emsg=cause.getMessage();
            }
        }
        throw new IllegalStateException("linha["+exp.getSourceLine()+"] "+type+": "+(msg!=null?msg:"")+" "+(emsg!=null?emsg:""),er);
    }
    
    
	private void prepareEvalContext(){
		try{
			ctx.setAttribute("_ectx", this, ScriptContext.ENGINE_SCOPE);
			ctx.setAttribute("_ctxFunctions", new Functions(), ScriptContext.ENGINE_SCOPE);
			ctx.setAttribute("outbuf",out,ScriptContext.ENGINE_SCOPE);
			// The bindings are set first so basics.js can refer to them. basics.js is loaded
			// relative to this class's package, and a missing resource ends in the wrapped
			// exception below.
			try(InputStreamReader basics=new InputStreamReader(getClass().getResourceAsStream("basics.js"))){
				engine.eval(basics,ctx);
			}
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
	
	public void putVariable(String name,Object value){
		ctx.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
	}
	
	public void unset(String name){
		ctx.removeAttribute(name, ScriptContext.ENGINE_SCOPE);
	}
	
	public Object getVariable(String name){
		return ctx.getAttribute(name, ScriptContext.ENGINE_SCOPE);
	}
	
	public boolean variableIsDefined(String name){
		// getAttributesScope returns -1 when the name is absent, so only names present in the
		// engine-scope bindings count as defined.
		return ctx.getAttributesScope(name)==ScriptContext.ENGINE_SCOPE;
	}
	
	public Object evalJavaScript(String src) throws Exception{
		return engine.eval(src,ctx);
	}

	public SQLTypeFactory getSqlTypeFactory() {
		return sqlTypeFactory;
	}

	public void setSqlTypeFactory(SQLTypeFactory sqlTypeFactory) {
		this.sqlTypeFactory = sqlTypeFactory;
	}
}
