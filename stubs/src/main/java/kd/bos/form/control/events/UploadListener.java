// Stand-in for the host platform: hears an upload button.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }
}
