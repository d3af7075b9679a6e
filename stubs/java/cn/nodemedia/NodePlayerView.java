// Stand-in for the NodeMediaClient player view (cn.nodemedia), which is not on Maven Central.
// The view a video stream is drawn on is a renderer, so this is a plain FrameLayout that keeps
// the render type and content mode it is given, the player last bound to it, and draws nothing of its own.
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NodePlayerView extends FrameLayout {

    public enum RenderType {
        SURFACEVIEW,
        TEXTUREVIEW
    }

    public enum UIViewContentMode {
        ScaleToFill,
        ScaleAspectFit,
        ScaleAspectFill
    }

    private RenderType renderType = RenderType.SURFACEVIEW;
    private UIViewContentMode contentMode = UIViewContentMode.ScaleAspectFit;
    private NodePlayer player;

    public NodePlayerView(Context context) {
        super(context);
    }

    public NodePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NodePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public void setUIViewContentMode(UIViewContentMode mode) {
        this.contentMode = mode;
    }

    public UIViewContentMode getUIViewContentMode() {
        return contentMode;
    }

    /** Called by {@link NodePlayer#setPlayerView}: the player that draws on this view. */
    void setPlayer(NodePlayer player) {
        this.player = player;
    }

    public NodePlayer getPlayer() {
        return player;
    }
}
