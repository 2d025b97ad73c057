/*
 * Collects the report text written by scripts and counts the newlines added. bookmark remembers
 * the current length so restoreBookmark can cut off and return everything appended since. Newlines
 * added while a bookmark is set are never counted.
 */
package org.telmetec.core;

import java.util.Date;

public class OutBuffer {

    StringBuilder out = new StringBuilder();
    int lineCounter;
    /**
     * -1 means no bookmark is set. Only one bookmark exists at a time.
     */
    int bookmarkPos=-1;

    public OutBuffer() {
    }

    public OutBuffer add(Number in) {
        add(in.toString());
        return this;
    }

    public OutBuffer add(Date in) {
        add(in.toString());
        return this;
    }

    public OutBuffer add(String in) {
    	if(bookmarkPos<0){//não conta quando tem bookmark
    		lineCounter += countChars(in, '\n');
    	}
        out.append(in);
        return this;
    }

    public String get() {
        return out.toString();
    }

    private int countChars(String s, char c) {
        int result = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                result++;
            }
        }
        return result;
    }
    
    public void bookmark(){
    	bookmarkPos=out.length();
    }
    
    /**
     * With "abc" written, a bookmark at 3 and "de\n" added, this returns "de\n", shrinks the
     * buffer back to "abc" and clears the bookmark.
     */
    public String restoreBookmark(){
    	if(bookmarkPos<0){
    		throw new IllegalStateException("Nenhum bookmark foi definido.");    		
    	}
    	
    	String result="";   	
    	if(bookmarkPos<out.length()){
    		result=out.substring(bookmarkPos);    		    		    	
    	}
    	out.setLength(bookmarkPos);
    	bookmarkPos=-1;  
    	
    	return result;
    }

    public int getLineCounter() {
        return lineCounter;
    }
}
