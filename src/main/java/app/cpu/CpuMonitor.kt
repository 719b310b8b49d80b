/*
 * A Flutter plugin that answers calls on the "cpu_monitor" channel with a map of CPU readings
 * taken from procfs, sysfs, shell commands and Build fields. When the engine attaches the plugin,
 * it binds the channel and stores the application context. After that, onMethodCall hands each
 * reading request to collectCpuInfo and returns the map through the Result. Each reader tries
 * several sources in a fixed order and, instead of throwing, falls back to a fixed estimate or
 * 0.0. Both getCpuInfo and getSystemCpuInfo return the same map.
 */
package app.cpu

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.BufferedReader
import java.io.FileReader
import java.io.InputStreamReader

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * CPU监控器 - 使用Flutter MethodChannel
 */
class CpuMonitor : FlutterPlugin, MethodChannel.MethodCallHandler {
    
    /**
     * Assigned only in onAttachedToEngine; onDetachedFromEngine reads it, so detaching before
     * attaching would throw UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    lateinit var context: Context
    private val mainHandler = Handler(Looper.getMainLooper())
    
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a MethodChannel with this same name for its calls to reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cpu_monitor")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }
    
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the channel field stays assigned, and a later attach
        // replaces it with a new channel.
        channel.setMethodCallHandler(null)
    }
    
    /**
     * Collector exceptions become error code CPU_MONITOR_ERROR with the exception message as
     * details; unknown method names get notImplemented. Readings are collected on a worker thread,
     * since they sleep and run commands, and answered on the main thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                // Answered at once on the calling thread because it reads only a Build field, e.g.
                // "Android 14".
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "getCpuInfo" -> Thread {
                try {
                    val info = collectCpuInfo()
                    mainHandler.post { result.success(info) }
                } catch (e: Exception) {
                    mainHandler.post { result.error("CPU_MONITOR_ERROR", "Failed to get CPU info", e.message) }
                }
            }.start()
            "getSystemCpuInfo" -> Thread {
                try {
                    val info = collectSystemCpuInfo()
                    mainHandler.post { result.success(info) }
                } catch (e: Exception) {
                    mainHandler.post { result.error("CPU_MONITOR_ERROR", "Failed to get system CPU info", e.message) }
                }
            }.start()
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * 收集CPU信息
     */
    fun collectCpuInfo(): Map<String, Any> {
        // Usage is read first; the /proc/stat source blocks for about 100 ms, which makes this
        // step the slowest part of the collection.
        val cpuUsage = readCpuUsage()
        // Counts the processors available to the runtime, which can be fewer than the physical
        // cores.
        val cpuCount = Runtime.getRuntime().availableProcessors()
        
        // 获取CPU型号
        val cpuModel = readCpuModel()
        
        // 获取CPU频率信息
        val currentFreq = readCurrentFrequency()
        val maxFreq = readMaxFrequency()
        
        // Usage and both frequencies are Double, cpuCount is Int and cpuModel is String; the
        // channel's standard codec sends these to Dart as a map with the same keys.
        return mapOf(
            "cpuUsagePercentage" to cpuUsage,
            "cpuCount" to cpuCount,
            "currentFrequencyMHz" to currentFreq,
            "maxFrequencyMHz" to maxFreq,
            "cpuModel" to cpuModel
        )
    }
    
    /**
     * 读取CPU型号
     */
    fun readCpuModel(): String {
        // The first source scans /proc/cpuinfo, through a cat subprocess, for the first line that
        // starts with "Hardware" and returns the text after its colon, e.g. "Hardware\t: XYZ"
        // gives "XYZ".
        try {
            // 尝试从 /proc/cpuinfo 读取 CPU 型号
            val process = Runtime.getRuntime().exec("cat /proc/cpuinfo")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            var line: String?
            
            while (reader.readLine().also { line = it } != null) {
                val currentLine = line
                if (currentLine != null && currentLine.startsWith("Hardware")) {
                    // Splits on every colon, so parts[1] is only the text between the first and
                    // second colon: "Hardware : a:b" yields "a".
                    val parts = currentLine.split(":")
                    if (parts.size >= 2) {
                        reader.close()
                        process.destroy()
                        return parts[1].trim()
                    }
                }
            }
            
            reader.close()
            process.destroy()
        } catch (e: Exception) {
            // An exception here, like a scan that finds no usable Hardware line, continues to the
            // Build-based fallback below.
            e.printStackTrace()
        }
        
        // 回退到系统信息
        return try {
            // Hardware names containing ranchu, goldfish or qemu get a fixed label; otherwise the
            // label is built from manufacturer and model.
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val hardware = Build.HARDWARE
            
            // 在模拟器上显示友好的CPU信息
            if (hardware.contains("ranchu") || hardware.contains("goldfish") || hardware.contains("qemu")) {
                "Android Emulator CPU"
            } else {
                "$manufacturer $model CPU"
            }
        } catch (e: Exception) {
            "Android Device CPU"
        }
    }
    
    /**
     * 读取CPU使用率
     */
    fun readCpuUsage(): Double {
        // Sources are tried as /proc/stat, then top, then ps. A source counts as failed when it
        // returns exactly 0.0, so a genuine 0.0 reading also falls through to the next source.
        return try {
            // 方法1：使用 /proc/stat 读取系统CPU使用率
            val statResult = readCpuUsageFromProcStat()
            if (statResult > 0.0) {
                Log.d("CpuMonitor", "使用 /proc/stat 获取CPU使用率: ${statResult}%")
                // This return leaves readCpuUsage directly, skipping the remaining sources.
                return statResult
            }
            
            // 方法2：尝试使用 top 命令
            val topResult = readCpuUsageFromTop()
            if (topResult > 0.0) {
                Log.d("CpuMonitor", "使用 top 命令获取CPU使用率: ${topResult}%")
                return topResult
            }
            
            // 方法3：尝试使用 ps 命令
            val psResult = readCpuUsageFromPs()
            if (psResult > 0.0) {
                Log.d("CpuMonitor", "使用 ps 命令获取CPU使用率: ${psResult}%")
                return psResult
            }
            
            Log.w("CpuMonitor", "所有CPU监控方法都失败，返回0")
            return 0.0
        } catch (e: Exception) {
            Log.e("CpuMonitor", "CPU监控异常", e)
            0.0
        }
    }
    
    /**
     * 读取当前CPU频率
     */
    fun readCurrentFrequency(): Double {
        // Tries three sources in turn: cpu0's sysfs value in kHz, the "cpu MHz" field of
        // /proc/cpuinfo, which is already in MHz, and then the first core's sysfs value. For
        // example, "1804800" kHz becomes 1804.8 MHz.
        return try {
            // 方法1：尝试读取 /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq
            val process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val line = reader.readLine()
            reader.close()
            process.destroy()
            
            if (line != null) {
                val freq = line.trim().toDouble() / 1000.0 // 转换为MHz
                if (freq > 0) {
                    return freq
                }
            }
            
            // 方法2：尝试读取 /proc/cpuinfo
            val process2 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /proc/cpuinfo | grep 'cpu MHz' | head -1"))
            val reader2 = BufferedReader(InputStreamReader(process2.inputStream, Charsets.UTF_8))
            val line2 = reader2.readLine()
            reader2.close()
            process2.destroy()
            
            if (line2 != null && line2.contains(":")) {
                val parts = line2.split(":")
                if (parts.size >= 2) {
                    val freq = parts[1].trim().toDouble()
                    if (freq > 0) {
                        return freq
                    }
                }
            }
            
            // 方法3：尝试读取 /sys/devices/system/cpu/cpu*/cpufreq/scaling_cur_freq
            val process3 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /sys/devices/system/cpu/cpu*/cpufreq/scaling_cur_freq | head -1"))
            val reader3 = BufferedReader(InputStreamReader(process3.inputStream, Charsets.UTF_8))
            val line3 = reader3.readLine()
            reader3.close()
            process3.destroy()
            
            if (line3 != null) {
                val freq = line3.trim().toDouble() / 1000.0 // 转换为MHz
                if (freq > 0) {
                    return freq
                }
            }
            
            // 如果所有方法都失败，使用模拟数据
            estimateCurrentFrequency()
        } catch (e: Exception) {
            e.printStackTrace()
            estimateCurrentFrequency()
        }
    }
    
    /**
     * 估算当前CPU频率（在无法读取实际频率时使用）
     */
    fun estimateCurrentFrequency(): Double {
        // The map from collectCpuInfo has no marker that separates these fixed guesses from
        // measured frequencies.
        return try {
            val hardware = Build.HARDWARE
            
            when {
                hardware.contains("ranchu") -> 1800.0  // 模拟器默认频率
                hardware.contains("goldfish") -> 1800.0  // 模拟器默认频率
                hardware.contains("qemu") -> 1800.0  // 模拟器默认频率
                else -> 2000.0  // 默认估算频率
            }
        } catch (e: Exception) {
            2000.0
        }
    }
    
    /**
     * 估算最大CPU频率（在无法读取实际频率时使用）
     */
    fun estimateMaxFrequency(): Double {
        // For the same hardware, the estimated maximum (2400.0 or 3000.0) is always higher than
        // estimateCurrentFrequency's value (1800.0 or 2000.0).
        return try {
            val hardware = Build.HARDWARE
            
            when {
                hardware.contains("ranchu") -> 2400.0  // 模拟器默认频率
                hardware.contains("goldfish") -> 2400.0  // 模拟器默认频率
                hardware.contains("qemu") -> 2400.0  // 模拟器默认频率
                else -> 3000.0  // 默认估算频率
            }
        } catch (e: Exception) {
            3000.0
        }
    }
    
    /**
     * 读取最大CPU频率
     */
    fun readMaxFrequency(): Double {
        // Same three-source order and kHz-to-MHz scaling as readCurrentFrequency, but it reads
        // scaling_max_freq.
        return try {
            // 方法1：尝试读取 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq
            val process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val line = reader.readLine()
            reader.close()
            process.destroy()
            
            if (line != null) {
                val freq = line.trim().toDouble() / 1000.0 // 转换为MHz
                if (freq > 0) {
                    return freq
                }
            }
            
            // 方法2：尝试读取 /proc/cpuinfo
            val process2 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /proc/cpuinfo | grep 'cpu MHz' | sort -n | tail -1"))
            val reader2 = BufferedReader(InputStreamReader(process2.inputStream, Charsets.UTF_8))
            val line2 = reader2.readLine()
            reader2.close()
            process2.destroy()
            
            if (line2 != null && line2.contains(":")) {
                val parts = line2.split(":")
                if (parts.size >= 2) {
                    val freq = parts[1].trim().toDouble()
                    if (freq > 0) {
                        return freq
                    }
                }
            }
            
            // 方法3：尝试读取 /sys/devices/system/cpu/cpu*/cpufreq/scaling_max_freq
            val process3 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /sys/devices/system/cpu/cpu*/cpufreq/scaling_max_freq | head -1"))
            val reader3 = BufferedReader(InputStreamReader(process3.inputStream, Charsets.UTF_8))
            val line3 = reader3.readLine()
            reader3.close()
            process3.destroy()
            
            if (line3 != null) {
                val freq = line3.trim().toDouble() / 1000.0 // 转换为MHz
                if (freq > 0) {
                    return freq
                }
            }
            
            // 如果所有方法都失败，使用模拟数据
            estimateMaxFrequency()
        } catch (e: Exception) {
            e.printStackTrace()
            estimateMaxFrequency()
        }
    }
    
    /**
     * 使用 ps 命令获取CPU使用率
     */
    fun readCpuUsageFromPs(): Double {
        try {
            // Measures this app's own process, not the whole system; output is a header line and
            // then a value, e.g. " 3.5" gives 3.5, clamped to 0..100.
            val pid = android.os.Process.myPid()
            val process = Runtime.getRuntime().exec("ps -p $pid -o %cpu")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            
            // 跳过标题行
            reader.readLine()
            val line = reader.readLine()
            reader.close()
            process.destroy()
            
            if (line != null) {
                return line.trim().toDouble().coerceIn(0.0, 100.0)
            }
        } catch (e: Exception) {
        }
        // Any failure, including a missing second line or non-numeric output, returns 0.0, which
        // readCpuUsage treats as "source failed".
        return 0.0
    }
    
    /**
     * 使用 top 命令获取CPU使用率
     */
    fun readCpuUsageFromTop(): Double {
        try {
            // 尝试使用 top 命令获取指定进程的CPU使用率
            val pid = android.os.Process.myPid()
            // Like the ps source, this reports only the app's own process, unlike the system-wide
            // /proc/stat figure.
            val process = Runtime.getRuntime().exec("top -n 1 -p $pid")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            var line: String?
            var lineNumber = 0
            var cpuUsage = 0.0
            
            // 读取输出
            while (reader.readLine().also { line = it } != null) {
                lineNumber++
                val currentLine = line
                // The first six lines are skipped, and a line matches whenever the pid's digits
                // appear anywhere in it, so other fields containing those digits can also match.
                if (lineNumber > 6 && currentLine != null && currentLine.contains(pid.toString())) {
                    val parts = currentLine.trim().split(Regex("\\s+"))
                    // After whitespace splitting, index 8 is the ninth field; if it does not
                    // parse, fields 8 up to 12 (limited by the line's length) are scanned for the
                    // first value between 0 and 100.
                    if (parts.size >= 9) {
                        try {
                            // 第9列通常是CPU使用率
                            cpuUsage = parts[8].replace("%", "").toDouble()
                            // This break leaves the whole read loop.
                            break
                        } catch (e: NumberFormatException) {
                            // 尝试寻找其他列
                            for (i in 8..minOf(parts.size - 1, 12)) {
                                try {
                                    val value = parts[i].replace("%", "").toDouble()
                                    if (value >= 0 && value <= 100) {
                                        cpuUsage = value
                                        // This break leaves only the inner for loop; the while
                                        // loop keeps reading, and a later matching line can
                                        // overwrite cpuUsage.
                                        break
                                    }
                                } catch (e2: NumberFormatException) {
                                    // 继续查找
                                }
                            }
                        }
                    }
                }
            }
            
            reader.close()
            process.destroy()
            // If no line matched, cpuUsage is still 0.0, so readCpuUsage moves on to ps.
            return cpuUsage.coerceIn(0.0, 100.0)
        } catch (e: Exception) {
        }
        return 0.0
    }
    
    /**
     * 从 /proc/stat 读取CPU使用率
     */
    fun readCpuUsageFromProcStat(): Double {
        // Takes two snapshots of the aggregate "cpu" line, 100 ms apart, and reports busy time as
        // a share of elapsed time: usage = (Δtotal − Δidle) / Δtotal × 100.
        try {
            // 第一次读取
            val reader1 = BufferedReader(FileReader("/proc/stat"))
            val line1 = reader1.readLine()
            reader1.close()
            
            if (line1 != null && line1.startsWith("cpu ")) {
                // The aggregate line has two spaces after "cpu"; \s+ merges them, so parts[1] is
                // the user counter.
                val parts1 = line1.split(Regex("\\s+"))
                if (parts1.size >= 5) {
                    // 解析第一次数据
                    val user1 = parts1[1].toLong()
                    val nice1 = parts1[2].toLong()
                    val system1 = parts1[3].toLong()
                    val idle1 = parts1[4].toLong()
                    val iowait1 = if (parts1.size > 5) parts1[5].toLong() else 0L
                    // Sums at most seven counter fields, from user through softirq; any later
                    // fields on the line are not counted.
                    val total1 = user1 + nice1 + system1 + idle1 + iowait1 + 
                                (if (parts1.size > 6) parts1[6].toLong() else 0L) + // irq
                                (if (parts1.size > 7) parts1[7].toLong() else 0L)   // softirq
                    // iowait counts as idle time, so waiting on I/O does not raise the reported
                    // usage.
                    val idleTotal1 = idle1 + iowait1
                    
                    // 等待100ms再次读取
                    Thread.sleep(100)
                    
                    // 第二次读取
                    val reader2 = BufferedReader(FileReader("/proc/stat"))
                    val line2 = reader2.readLine()
                    reader2.close()
                    
                    if (line2 != null && line2.startsWith("cpu ")) {
                        val parts2 = line2.split(Regex("\\s+"))
                        if (parts2.size >= 5) {
                            val user2 = parts2[1].toLong()
                            val nice2 = parts2[2].toLong()
                            val system2 = parts2[3].toLong()
                            val idle2 = parts2[4].toLong()
                            val iowait2 = if (parts2.size > 5) parts2[5].toLong() else 0L
                            val total2 = user2 + nice2 + system2 + idle2 + iowait2 + 
                                        (if (parts2.size > 6) parts2[6].toLong() else 0L) + // irq
                                        (if (parts2.size > 7) parts2[7].toLong() else 0L)   // softirq
                            val idleTotal2 = idle2 + iowait2
                            
                            // 计算差值
                            val total = total2 - total1
                            val idle = idleTotal2 - idleTotal1
                            
                            // When no ticks elapse between the reads, this returns 0.0 instead of
                            // dividing by zero.
                            if (total > 0) {
                                val cpuUsage = (total - idle).toDouble() / total * 100.0
                                return cpuUsage.coerceIn(0.0, 100.0)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return 0.0
    }
    
    /**
     * 收集系统CPU监控信息
     */
    fun collectSystemCpuInfo(): Map<String, Any> {
        // Delegates entirely to collectCpuInfo, so both channel methods return identical maps.
        return collectCpuInfo()
    }
}
