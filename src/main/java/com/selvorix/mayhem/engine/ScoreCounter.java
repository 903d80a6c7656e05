package com.selvorix.mayhem.engine;

public final class ScoreCounter {
	private int encodedValue;
	private int sign;
    
    public ScoreCounter(int i)
    {
    	setValue(i);
    }
    
    public final void setValue(int i)
    {
    	if(i<0)
    	{
    		sign = -1;
    		i = -i;
    	} else
    		sign = +1;
    	encodedValue = ScoreCodec.obfuscateValue(i);
    }
    
    public final int getValue()
    {
        
        // Each read decodes; each write re-encodes with a fresh random value.
        return sign*ScoreCodec.deobfuscateValue(encodedValue);
    }
    
    public final void add(int i){
    	setValue(getValue()+i);
    }
    
    public final void capAtNine(){
    	if(getValue()>9)
    		setValue(9);
    }
    
    public final void raiseTo(int i){
    	if(getValue()<i)
    		setValue(i);
    }
}
