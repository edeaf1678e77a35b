/*
 * Stand-in for SuperSLiM's linear section layout (not served from a public registry): only its id,
 * which rows name as their section layout.
 */
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 1;
}
