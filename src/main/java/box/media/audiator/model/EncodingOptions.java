/*
 * Holds per-track encoding settings, defaulting to volume 1, extension index 0, status 0 and
 * filter on.
 */
package box.media.audiator.model;

public class EncodingOptions {
    public int volume;
    public boolean filterEnabled;
    public int extensionIndex;
    public int status;

    public EncodingOptions(){
        volume = 1;
        extensionIndex = 0;
        status = 0;
        filterEnabled = true;
    }

}
