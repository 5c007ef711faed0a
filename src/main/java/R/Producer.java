package R;

/** Makes a value on demand; DispatchTask kind 3 runs one as a background block. */
public interface Producer {
    Object produce();
}
