/*
 * Defines the fixed list of model presets, exposed to Java as static members of the
 * SettingsStoreKt class. Each preset pairs display text with a base URL and a default model name.
 */
@file:JvmName("SettingsStoreKt")

package ai.evvavel.android.data

/**
 * The qwen entry's URL and model equal the defaults SettingsStore.load uses, and "qwen" is its
 * default presetId. Only the desktop-bridge entry sets isDesktopBridge, and its baseUrl equals
 * load's default desktopBridgeUrl.
 */
val MODEL_PRESETS = listOf(
    ModelPreset(
        id = "desktop-bridge",
        title = "电脑联动（免 API Key）",
        badge = "复用订阅",
        baseUrl = "http://192.168.1.100:8766/v1",
        defaultModel = "auto",
        isDesktopBridge = true,
        subtitle = "局域网直连 Mac/Win 灵控，复用 WorkBuddy / 千问 / Kimi / ChatGPT 订阅额度"
    ),
    ModelPreset(
        id = "deepseek",
        title = "DeepSeek（深度求索）",
        badge = "国内直连",
        baseUrl = "https://api.deepseek.com/v1",
        defaultModel = "deepseek-chat",
        subtitle = "高性价比中文推理与指令规划"
    ),
    ModelPreset(
        id = "qwen",
        title = "通义千问 / 阿里云百炼",
        badge = "视觉强推",
        baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
        defaultModel = "qwen-vl-max-latest",
        subtitle = "原生看屏定位极准，完美适配手机 App 界面"
    ),
    ModelPreset(
        id = "doubao",
        title = "豆包 / 火山方舟",
        badge = "字节视觉",
        baseUrl = "https://ark.cn-beijing.volces.com/api/v3",
        defaultModel = "doubao-1-5-thinking-vision-pro-250428",
        subtitle = "火山方舟视觉推理模型，识别中文页面极快"
    ),
    ModelPreset(
        id = "zhipu",
        title = "智谱 GLM / AutoGLM",
        badge = "手机专精",
        baseUrl = "https://open.bigmodel.cn/api/paas/v4",
        defaultModel = "glm-4v-plus",
        subtitle = "智谱开放平台多模态视觉接口"
    ),
    ModelPreset(
        id = "kimi",
        title = "Kimi（月之暗面）",
        badge = "长上下文",
        baseUrl = "https://api.moonshot.cn/v1",
        defaultModel = "kimi-k2.5",
        subtitle = "月之暗面官方多模态接口"
    ),
    ModelPreset(
        id = "minimax",
        title = "MiniMax",
        badge = "多模态",
        baseUrl = "https://api.minimax.chat/v1",
        defaultModel = "MiniMax-VL-01",
        subtitle = "MiniMax 官方视觉理解模型"
    )
)
