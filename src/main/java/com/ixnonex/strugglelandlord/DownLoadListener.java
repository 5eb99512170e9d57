/*
 * Callbacks through which a download reports progress, a file tip, its result with a path, and
 * exit.
 */
package com.ixnonex.strugglelandlord;

/**
 * 下载监听，用户更新ui
 */
public interface DownLoadListener
{
    void onProgress(int num);
    void Downloadtip(String file);
    void downloadCallback(int ret, String  path);
    void exit();
}
