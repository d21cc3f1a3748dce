// Stand-in for ArcSeekBar's progress listener (com.marcinmoskala.arcseekbar is not served by any
// registry): told each new progress value of an ArcSeekBar.
package com.marcinmoskala.arcseekbar;

public interface ProgressListener {
    void invoke(int progress);
}
