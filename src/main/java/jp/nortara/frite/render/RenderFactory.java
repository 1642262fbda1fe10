package jp.nortara.frite.render;

import android.content.Context;
import android.view.View;

import jp.co.belrifen.MotionPlay;
import jp.co.belrifen.Preview;

public class RenderFactory {
    public static GLRenderView create(Context c, int renderEngine) {
        GLRenderView rv;
        // Engine指定はbitフラグ値で比較する
        switch (renderEngine) {
            case 2:
                //GamePlayEngine
                rv = new GamePlayView(c);
                break;
            case 4:
                //MotionPlayEngine
                new Preview();
                rv = new MotionPlay(c);
                break;
            // 8 gives a hidden stub and 16 a visible one.
            case 8:
                rv = new StubGLRenderView(c);
                rv.setVisibility(View.GONE);
                break;
            case 16:
                rv = new StubGLRenderView(c);
                break;
            default:
                //No Use
                rv = new StubGLRenderView(c);
                rv.setVisibility(View.GONE);
        }

        return rv;
    }
}
