package R;

/** A way to start a title other than its plain launch; the name is passed as the launch option. */
public enum LaunchVariant {
    ZOMBIES
}
