package com.obtanor.Yesterday;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// downloads the expansion file when it is missing
public class ExtensionDownloaderService extends DownloaderService {
}
