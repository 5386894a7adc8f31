package com.milador.questu.parent.ui

/**
 * One common task offered by the template picker: its names, icon, reward, review and evidence.
 */
internal data class TaskTemplate(
    val zh: String,
    val en: String,
    val icon: String,
    val minutes: Int,
    val manual: Boolean,
    val requirement: String,
    val photo: Boolean,
    val video: Boolean,
    val audio: Boolean,
)

// The common tasks offered by TaskTemplatePicker, in the order shown.
internal val taskTemplates = listOf(
    TaskTemplate("阅读 20 分钟", "Read for 20 minutes", "book.fill", 20, true, "OPTIONAL", true, false, true),
    TaskTemplate("完成作业", "Finish homework", "pencil.and.ruler.fill", 30, true, "REQUIRED", true, false, false),
    TaskTemplate("整理床铺", "Make the bed", "bed.double.fill", 10, false, "OPTIONAL", true, false, false),
    TaskTemplate("收拾玩具", "Tidy up toys", "shippingbox.fill", 10, true, "OPTIONAL", true, false, false),
    TaskTemplate("刷牙洗脸", "Brush teeth and wash up", "sun.max.fill", 5, false, "OPTIONAL", false, false, false),
    TaskTemplate("练习乐器", "Practise an instrument", "music.note", 20, true, "OPTIONAL", false, true, true),
    TaskTemplate("运动 30 分钟", "Exercise for 30 minutes", "figure.run", 20, true, "OPTIONAL", true, true, false),
    TaskTemplate("帮忙做家务", "Help with housework", "heart.fill", 15, true, "OPTIONAL", true, false, false),
    TaskTemplate("画一幅画", "Draw a picture", "paintbrush.fill", 15, true, "OPTIONAL", true, false, false),
    TaskTemplate("给植物浇水", "Water the plants", "leaf.fill", 5, false, "OPTIONAL", true, false, false),
    TaskTemplate("按时睡觉", "Go to bed on time", "moon.stars.fill", 10, false, "OPTIONAL", false, false, false),
)
