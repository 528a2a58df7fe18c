/**
 * Scripts call this object as jsc, and VHEvent passes its three strings to the owning UI5Lib,
 * which prints them as one event line.
 */
public class UI5Wrapper extends CToolkitSWStarter {
    private static final long serialVersionUID = 1L;

    private UI5Lib lib;

    public UI5Wrapper(UI5Lib lib) {
        this.lib = lib;
    }

    public void VHEvent(String oprt, String code, String desc) {
        lib.VHEvent(oprt, code, desc);
    }
}
