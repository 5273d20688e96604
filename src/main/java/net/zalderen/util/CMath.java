package net.zalderen.util;

public class CMath {
    /**
     * Computes the 2-based logarithm for a number d
     */
    public static double log2(double d){
        // Uses the change of base, so log2(8) = ln 8 / ln 2 = 3. Inputs of zero or below follow
        // Math.log, giving -Infinity or NaN.
        double log2 = Math.log(d)/Math.log(2);
        return log2;
    }
}
