// Stand-in for the maker's socialbase downloader SDK (not served by any registry): the download listener.
package com.ss.android.socialbase.downloader.c;

import com.ss.android.socialbase.downloader.d.a_2;
import com.ss.android.socialbase.downloader.g.c_2;

public interface z {
    void onPrepare(c_2 downloadInfo);

    void onFirstStart(c_2 downloadInfo);

    void onStart(c_2 downloadInfo);

    void onProgress(c_2 downloadInfo);

    void onPause(c_2 downloadInfo);

    void onCanceled(c_2 downloadInfo);

    void onFirstSuccess(c_2 downloadInfo);

    void onSuccessed(c_2 downloadInfo);

    void onRetry(c_2 downloadInfo, a_2 baseException);

    void onRetryDelay(c_2 downloadInfo, a_2 baseException);

    void onFailed(c_2 downloadInfo, a_2 baseException);
}
