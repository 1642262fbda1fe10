package jp.nortara.ar;

public class DetectorFactory{
    /**
     * Engine codes match those passed to setDetector: 2 image, 8 VSearch, 4 Tenohira, 32
     * NewTenohira. Any other code returns null.
     */
    static public Detector create(int engineType) {
        Detector ret = null;

        switch (engineType) {
        case 2:
            ret = new ImageDetector();
            break;
        case 8:
            ret = new VSearchDetector();
            break;
        case 4:
            ret = new TenohiraDetector();
            break;
        case 32:
            ret = new NewTenohiraDetector();
            break;
        default:
            break;
        }

        return ret;
    }
}
