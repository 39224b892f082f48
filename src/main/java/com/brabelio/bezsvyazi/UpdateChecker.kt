/*
 * Asks a remote update endpoint whether the installed build is current and sorts the answer into
 * an UpdateCheckResult. checkForUpdates first reads the installed version through
 * getCurrentVersion and sends it in request headers. It then parses the JSON body with Gson into
 * an UpdateResponse and applies its checks in a fixed order: disabled lists, then the minimum
 * version code, then the latest version code. HTTP, parsing and other exceptions are returned as
 * Error values rather than thrown.
 */
package com.brabelio.bezsvyazi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateChecker(private val context: Context) {
    
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    private val gson = Gson()
    private val updateUrl = "https://api.updates.example/v3/app/gl/check.php"
    
    /**
     * The work runs on Dispatchers.IO because OkHttp's execute() blocks the calling thread until
     * the response arrives.
     */
    suspend fun checkForUpdates(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val currentVersion = getCurrentVersion()
            val request = Request.Builder()
                .url(updateUrl)
                .addHeader("User-Agent", "BezSvyazi/${currentVersion.versionName}")
                .addHeader("X-App-Version", currentVersion.versionName)
                .addHeader("X-App-Version-Code", currentVersion.versionCode.toString())
                .build()
            
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext UpdateCheckResult.Error("HTTP ${response.code}")
                }
                
                val json = response.body?.string() 
                    ?: return@withContext UpdateCheckResult.Error("Empty response")
                
                val updateResponse = gson.fromJson(json, UpdateResponse::class.java)
                
                // Blocking checks run before the update check, so a build that is both disabled
                // and outdated reports VersionDisabled. For example, with current code 5, minimum
                // 7 and latest 9, the result is VersionDisabled, not UpdateAvailable.
                if (updateResponse.disabledVersionCodes.contains(currentVersion.versionCode) ||
                    updateResponse.disabledVersions.contains(currentVersion.versionName)) {
                    return@withContext UpdateCheckResult.VersionDisabled(updateResponse)
                }
                
                if (currentVersion.versionCode < updateResponse.minRequiredVersionCode) {
                    return@withContext UpdateCheckResult.VersionDisabled(updateResponse)
                }
                
                // The comparison is strict. With current 9 and latest 9 the result is NoUpdate,
                // while latest 10 gives UpdateAvailable.
                if (updateResponse.latestVersionCode > currentVersion.versionCode) {
                    return@withContext UpdateCheckResult.UpdateAvailable(updateResponse)
                }
                
                return@withContext UpdateCheckResult.NoUpdate
            }
        } catch (e: Exception) {
            // Network failures and malformed JSON end up here. A null exception message becomes
            // "Unknown error".
            return@withContext UpdateCheckResult.Error(e.message ?: "Unknown error")
        }
    }
    
    private fun getCurrentVersion(): AppVersion {
        return try {
            // From API 33 the PackageInfoFlags overload is used; older releases take the
            // deprecated int-flags overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName, 
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            AppVersion(
                packageInfo.versionName ?: "1.0",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode is narrowed with toInt(), so only its low 32 bits are
                    // compared against the server's codes.
                    packageInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                }
            )
        } catch (e: Exception) {
            // If the package lookup fails, "1.0" and code 1 are used so that the server
            // comparisons can still run.
            AppVersion("1.0", 1)
        }
    }
}
