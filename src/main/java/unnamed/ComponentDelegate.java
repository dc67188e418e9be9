package unnamed;

/** Per-page helper that an activity creates once and its fragments share. */
public class ComponentDelegate {
    public final PageHost host;

    public ComponentDelegate(PageHost host) {
        this.host = host;
    }
}
