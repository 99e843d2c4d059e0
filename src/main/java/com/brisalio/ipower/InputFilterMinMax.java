/*
 * Keeps a text field to integers within a range by rejecting any edit whose resulting text would
 * fall outside it.
 */
package com.brisalio.ipower;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter
{
	    private int max;  
	    private int min; 
	    
	    public InputFilterMinMax(int min, int max) {  
	        this.min = min;  
	        this.max = max;
	    }
	    /**
	     * A bound that cannot be parsed becomes 0.
	     */
	    public InputFilterMinMax(String min, String max) {  
	    	try {
		        this.min = Integer.parseInt(min.trim()); 
	    	}
	    	catch (NumberFormatException nfe) { this.min=0; } 

	    	try {
		        this.max = Integer.parseInt(max.trim()); 
	    	}
	    	catch (NumberFormatException nfe) { this.max=0; } 
	                
	    }
	   
	//返回null表示接受输入，返回空字符串表示拒绝输入。
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Builds the text as it would read after the edit: with dest "12" and "5" inserted at
			// 1, it tests 152. Text that fails to parse, such as a lone "-", is rejected.
			try {  
			        //根据用户输入的内容，拼成新的数字字符串。
		            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
		            		+ source.subSequence(start, end) + dest.subSequence(dend, dest.length()));  
		            if (isInRange(min, max, input))  {
		                return null;  
		            }
		        }
			catch (NumberFormatException nfe) { } 
		        return "";  
	    }  
	      
	    private boolean isInRange(int a, int b, int c) {  
	        // The bounds may be given in either order, so (10, 1) accepts 1 to 10.
	        return b > a ? c >= a && c <= b : c >= b && c <= a;  
	    }  
	}
