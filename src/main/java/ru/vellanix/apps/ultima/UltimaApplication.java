package ru.vellanix.apps.ultima;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseController;

/**
 * Sets up the purchase controller and Fresco once per process.
 */
public class UltimaApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static PurchaseController sPurchaseController;

    public static PurchaseController getPurchaseController() {
        return sPurchaseController;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Before anything else: MusicContentHelper asks the controller from its static initializer.
        sPurchaseController = new PurchaseController(this);

        // Java memory chunks and no native code: the pipeline decodes without native libraries.
        final ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        config.experiment().setNativeCodeDisabled(true);
        // Fresco must be initialized before any Drawee view is inflated.
        Fresco.initialize(this, config.build(), null, false);
    }

}
