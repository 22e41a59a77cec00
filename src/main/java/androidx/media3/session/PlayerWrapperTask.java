/*
 * Binds a session stub and an int index so one object can act as either a ControllerPlayerTask or
 * a MediaItemPlayerTask. Both run methods pass the stub, the index, the player and the controller,
 * plus the item list in the second method, to static MediaSessionStub helpers chosen by opcode.
 */
package androidx.media3.session;

import java.util.List;

// Player task carrying an index, selected by opcode.
public final class PlayerWrapperTask implements MediaSessionStub.ControllerPlayerTask, MediaSessionStub.MediaItemPlayerTask {
    public final int opcode;
    /**
     * The constructor's second parameter; the opcode is the third. So new PlayerWrapperTask(stub,
     * 3, 1) stores index 3 and opcode 1.
     */
    public final int index;
    public final MediaSessionStub stub;

    public PlayerWrapperTask(MediaSessionStub mediaSessionStub, int i, int i2) {
        this.opcode = i2;
        this.stub = mediaSessionStub;
        this.index = i;
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        // Only opcode 0 is distinct. Opcodes 1 and 2, which the other run method matches, take the
        // default helper here.
        switch (this.opcode) {
            case 0:
                MediaSessionStub.runIndexedPlayerTaskOpcode0(this.stub, this.index, playerWrapper, controllerInfo);
                break;
            default:
                MediaSessionStub.runIndexedPlayerTaskDefault(this.stub, this.index, playerWrapper, controllerInfo);
                break;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        // Opcodes 1 and 2 are distinct; 0 and any other value take the default helper.
        switch (this.opcode) {
            case 1:
                MediaSessionStub.runIndexedMediaItemTaskOpcode1(this.stub, this.index, playerWrapper, controllerInfo, list);
                break;
            case 2:
                MediaSessionStub.runIndexedMediaItemTaskOpcode2(this.stub, this.index, playerWrapper, controllerInfo, list);
                break;
            default:
                MediaSessionStub.runIndexedMediaItemTaskDefault(this.stub, this.index, playerWrapper, controllerInfo, list);
                break;
        }
    }
}
