/*
 * Persists app settings and user workflows in one private SharedPreferences file. load builds a
 * settings object from stored keys, using a default for any key that is absent and clamping the
 * step limit. save trims the text fields and writes everything in one edit. Workflows are kept as
 * a single JSON array string: loadWorkflows parses it and falls back to the built-in defaults when
 * nothing usable is stored, and saveWorkflows replaces the whole string.
 */
package ai.evvavel.android.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(context: Context) {
    /**
     * Settings and workflows share this one preferences file, so every key name used below must be
     * distinct and must match exactly between the load and save sides.
     */
    private val prefs = context.getSharedPreferences("evvavel_android_prefs", Context.MODE_PRIVATE)

    fun load(): EvvaVelSettings {
        // getString returns the given default when a key is absent; the elvis branches differ, so
        // presetId falls back to "qwen" while the other strings fall back to empty text.
        return EvvaVelSettings(
            presetId = prefs.getString("preset_id", "qwen") ?: "qwen",
            baseUrl = prefs.getString("base_url", "https://dashscope.aliyuncs.com/compatible-mode/v1") ?: "",
            model = prefs.getString("model", "qwen-vl-max-latest") ?: "",
            apiKey = prefs.getString("api_key", "") ?: "",
            desktopBridgeUrl = prefs.getString("desktop_url", "http://192.168.1.100:8766/v1") ?: "",
            desktopBridgePin = prefs.getString("desktop_pin", "") ?: "",
            confirmPolicy = ConfirmPolicy.fromCode(prefs.getString("confirm_policy", "high-risk")),
            maxSteps = prefs.getInt("max_steps", 25).coerceIn(5, 60),
            voiceReplies = prefs.getBoolean("voice_replies", false)
        )
    }

    /**
     * Trimming means a key entered as " sk-1 " is stored as "sk-1"; presetId is stored as given.
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after save sees the new values.
     */
    fun save(s: EvvaVelSettings) {
        prefs.edit()
            .putString("preset_id", s.presetId)
            .putString("base_url", s.baseUrl.trim())
            .putString("model", s.model.trim())
            .putString("api_key", s.apiKey.trim())
            .putString("desktop_url", s.desktopBridgeUrl.trim())
            .putString("desktop_pin", s.desktopBridgePin.trim())
            .putString("confirm_policy", s.confirmPolicy.code)
            .putInt("max_steps", s.maxSteps)
            .putBoolean("voice_replies", s.voiceReplies)
            .apply()
    }

    fun loadWorkflows(): List<MobileWorkflow> {
        val raw = prefs.getString("workflows_json", null)
        // Both a never-saved list (null) and a blank string give the defaults; an explicitly saved
        // empty list is stored as "[]", which is not blank and loads as an empty list.
        if (raw.isNullOrBlank()) {
            return defaultWorkflows()
        }
        // Any parse failure, such as an element that is not an object making getJSONObject throw,
        // discards the whole stored list and returns the defaults rather than a partial list.
        return try {
            val arr = JSONArray(raw)
            val list = mutableListOf<MobileWorkflow>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val triggers = mutableListOf<String>()
                // A missing triggers or steps array yields an empty list instead of failing the
                // entry.
                val triggerArr = obj.optJSONArray("triggers")
                if (triggerArr != null) {
                    for (j in 0 until triggerArr.length()) {
                        triggers.add(triggerArr.optString(j))
                    }
                }
                val steps = mutableListOf<String>()
                val stepArr = obj.optJSONArray("steps")
                if (stepArr != null) {
                    for (j in 0 until stepArr.length()) {
                        steps.add(stepArr.optString(j))
                    }
                }
                list.add(
                    MobileWorkflow(
                        id = obj.optString("id", "wf-$i"),
                        name = obj.optString("name", "未命名流程"),
                        triggers = triggers,
                        steps = steps
                    )
                )
            }
            list
        } catch (_: Exception) {
            defaultWorkflows()
        }
    }

    /**
     * Writes the full list in order over whatever was stored; the field names must match those
     * loadWorkflows reads back.
     */
    fun saveWorkflows(list: List<MobileWorkflow>) {
        val arr = JSONArray()
        list.forEach { wf ->
            val obj = JSONObject()
            obj.put("id", wf.id)
            obj.put("name", wf.name)
            obj.put("triggers", JSONArray(wf.triggers))
            obj.put("steps", JSONArray(wf.steps))
            arr.put(obj)
        }
        prefs.edit().putString("workflows_json", arr.toString()).apply()
    }

    companion object {
        /**
         * Built-in workflows used when nothing valid is stored; placed on the companion so callers
         * can get them without a store instance.
         */
        fun defaultWorkflows(): List<MobileWorkflow> = listOf(
            MobileWorkflow(
                id = "wf-xhs-hot",
                name = "小红书热门笔记速览",
                triggers = listOf("刷小红书热点", "整理小红书笔记"),
                steps = listOf(
                    "打开小红书",
                    "上下滑动浏览推荐页热门内容 2 至 3 屏",
                    "提炼前 5 条高热度主题与爆款标题，在灵控回复卡片中展示"
                )
            ),
            MobileWorkflow(
                id = "wf-dy-news",
                name = "抖音热榜速览",
                triggers = listOf("看抖音热榜", "今天抖音热点"),
                steps = listOf(
                    "打开抖音",
                    "进入搜索或热榜页面查看当前热门话题",
                    "整理今日前 5 条热点并用中文总结回复"
                )
            ),
            MobileWorkflow(
                id = "wf-meituan-search",
                name = "美团外卖快捷选餐",
                triggers = listOf("美团选餐", "看看附近外卖"),
                steps = listOf(
                    "打开美团并进入外卖频道",
                    "浏览高评分商家列表并整理 3 个推荐选项",
                    "停留在选餐页面等待我确认下单，绝不自动付款"
                )
            )
        )
    }
}
