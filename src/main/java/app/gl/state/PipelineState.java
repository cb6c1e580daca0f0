package app.gl.state;

public final class PipelineState {
    public int mode;
    public boolean enabled;

    /**
     * Construction goes through reset, so a new instance and a reset one share the defaults: mode
     * 0 and enabled.
     */
    public PipelineState() {
        this.reset();
    }

    public void reset() {
        this.mode = 0;
        this.enabled = true;
    }
}
