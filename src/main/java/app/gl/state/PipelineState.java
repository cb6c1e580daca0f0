package app.gl.state;

public final class PipelineState {
    public int ticks;
    public boolean running;

    /**
     * Construction goes through reset, so a new instance and a reset one share the defaults: ticks
     * 0 and running.
     */
    public PipelineState() {
        this.reset();
    }

    public void reset() {
        this.ticks = 0;
        this.running = true;
    }
}
