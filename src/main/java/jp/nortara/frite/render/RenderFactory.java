/*
 * Maps an engine constant to a render view: GamePlayView for the GP engine, MotionPlay for MMD, a
 * visible StubGLRenderView for preview, and a stub hidden with View.GONE for Metaseq and any other
 * value.
 */
package jp.nortara.frite.render;

import android.content.Context;
import android.view.View;

import jp.co.belrifen.MotionPlay;
import jp.co.belrifen.Preview;
import jp.nortara.ar.EngineUtil;

public class RenderFactory {
    public static GLRenderView create(Context c, int renderEngine) {
        GLRenderView rv;
        // Engine指定はbitフラグ値で比較する
        switch (renderEngine) {
            // Values are compared for exact equality, so a value that combines several engine
            // flags matches no case and gets the hidden stub.
            case EngineUtil.ENGINE_RENDER_GP:
                //GamePlayEngine
                rv = new GamePlayView(c);
                break;
            case EngineUtil.ENGINE_RENDER_MMD:
                //MotionPlayEngine
                new Preview();
                rv = new MotionPlay(c);
                break;
            // Metaseq gives a hidden stub and preview a visible one.
            case EngineUtil.ENGINE_RENDER_METASEQ:
                rv = new StubGLRenderView(c);
                rv.setVisibility(View.GONE);
                break;
            case EngineUtil.ENGINE_RENDER_PREVIEW:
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
