/**
 * Implemented by the MIDlet that creates NetworkSettingsMidlet; settingsDone is called once the
 * settings are applied.
 */
public interface HandlerUIIFace {

    void settingsDone();
}
