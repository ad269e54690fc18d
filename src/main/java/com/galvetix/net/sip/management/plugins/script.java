/*
 * Evaluates the command arguments as JavaScript in one engine shared by all calls and returns the
 * result as text, or a shortened stack trace on error. The engine manager and the engine are
 * created lazily under a class-level lock. The argument "clear" swaps in a fresh engine.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class script extends ManagementThread {
	public static int DEFAULT_BUFFER_SIZE = 1024;
	public static String FILE_ENCODE = "UTF8";
	
	public static ScriptEngineManager manager = null;
	public static ScriptEngine engine = null;
	
    /**
     * Concatenates the values with no separator, so the arguments "1+" and "2" become "1+2"; a
     * null element would throw.
     */
    public static String join(String[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        int length = 0;
        for (int i=0; i < values.length; i++) {
            length = length + values[i].length();
        }
        StringBuffer sb = new StringBuffer(length);
        for (int i=0; i < values.length; i++) {
            sb.append(values[i]);
        }
        return sb.toString();
    }

	public String pluginMain(String[] params) throws Exception {
		if (params.length <= 0) {
			return "invalid parameter";
		}
		
		ScriptEngine engine = null;
		
		synchronized (script.class) {
			// create script engine manager when first use
			if(manager == null){
				manager = new ScriptEngineManager();
			}
			// Replaces the shared engine with a new one, dropping any variables that earlier
			// scripts defined.
			if("clear".equals(params[0])){
				engine = manager.getEngineByName("js");
				script.engine = engine;
				return "OK";
			}
			
			// create script engine when first use
			if(script.engine == null){
				script.engine = manager.getEngineByName("js");
			}
			engine = script.engine;
		}
		
		return runScript(engine, join(params));
	}
	
	public static String runScript(ScriptEngine engine, String script) {
		try {
			// Evaluation is serialized per engine; String.valueOf turns a null result into "null".
			synchronized (engine) {
				return String.valueOf(engine.eval(script));
			}
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String error = sw.toString();

			// A trace longer than MAX_EXCEPTION_LENGTH is cut to its first 500 characters.
			if(error.length() > MAX_EXCEPTION_LENGTH){
				return error.substring(0, 500);
			}else{
				return error;
			}
		}
	}
	
	public static int MAX_EXCEPTION_LENGTH = 500;
}
