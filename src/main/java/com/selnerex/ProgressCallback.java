/*
 * Callback interface that receives a progress value as a double.
 */
package com.selnerex;

public interface ProgressCallback
{
    void progress(double value);
}
