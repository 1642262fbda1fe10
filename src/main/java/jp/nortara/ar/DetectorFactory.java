package jp.nortara.ar;

public class DetectorFactory{
    /**
     * Engine codes match those passed to setDetector: FRITE image, local search VSearch, palm
     * Tenohira, TENOHIRA NewTenohira. Any other code returns null.
     */
    static public Detector create(int engineType) {
        Detector ret = null;

        switch (engineType) {
        case EngineUtil.ENGINE_FRITE:
            ret = new ImageDetector();
            break;
        case EngineUtil.ENGINE_LOCALSEARCH:
            ret = new VSearchDetector();
            break;
        case EngineUtil.ENGINE_PALM:
            ret = new TenohiraDetector();
            break;
        case EngineUtil.ENGINE_TENOHIRA:
            ret = new NewTenohiraDetector();
            break;
        default:
            break;
        }

        return ret;
    }
}
