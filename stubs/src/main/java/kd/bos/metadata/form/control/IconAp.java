// Stand-in for the host platform: the layout metadata of an image button.
package kd.bos.metadata.form.control;

public class IconAp extends ControlAp {

    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setImageZoom(boolean imageZoom) {
        props.put("imageZoom", imageZoom);
    }
}
