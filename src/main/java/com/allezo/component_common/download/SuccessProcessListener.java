/*
 * Receives the URL and saved file after a download succeeds.
 */
package com.allezo.component_common.download;

import java.io.File;

public interface SuccessProcessListener {
    void onProcess(String url, File result);
}
