/*
 * Holds a fixed list of bilingual quotes and serves them by any integer index. at() maps the index
 * into the list with floorMod, so negative indexes and indexes past the end both wrap around.
 * next() gives the following index with the same wrap. A caller that keeps only the current index
 * can cycle through the list forever by feeding next()'s result back into at(). With the 30 quotes
 * listed, at(30) equals at(0), and at(-1) returns the last quote because floorMod(-1, 30) is 29.
 * ALL must stay non-empty, because floorMod with a zero size throws ArithmeticException.
 */
package my.com.valvilin.mobile.rules

/**
 * Motivational quotes in Malay and English. Pure; unit-testable.
 */
object Quotes {
    /**
     * The first field holds the Malay text and the second the English text of the same line. This
     * matches the order of every constructor call in ALL. Being a data class, two quotes with the
     * same texts compare equal, so a quote is identified to at() and next() only by its position
     * in the list, not by any key. The escaped double quotes in some entries are part of the shown
     * text.
     */
    data class Quote(val ms: String, val en: String)

    // Malay first, English second.
    val ALL: List<Quote> = listOf(
        Quote("Setiap \"tidak\" bawa anda lebih dekat kepada \"ya\".", "Every \"no\" brings you closer to a \"yes\"."),
        Quote("Panggilan seterusnya mungkin jualan terbaik hari ini.", "The next call could be today's best sale."),
        Quote("Senyum sebelum bercakap, pelanggan dapat rasa.", "Smile before you speak; customers can hear it."),
        Quote("Konsisten mengalahkan bakat setiap hari.", "Consistency beats talent every day."),
        Quote("Bukan semua orang perlukan sekarang, tapi seseorang perlukan hari ini.", "Not everyone needs it now, but someone needs it today."),
        Quote("Satu panggilan lagi. Selalu satu lagi.", "One more call. Always one more."),
        Quote("Penolakan bukan tentang anda, ia tentang masa.", "Rejection isn't about you; it's about timing."),
        Quote("Dengar lebih, jual lebih.", "Listen more, sell more."),
        Quote("Sasaran hari ini dicapai satu panggilan pada satu masa.", "Today's target is reached one call at a time."),
        Quote("Rezeki datang kepada yang terus berusaha.", "Fortune comes to those who keep trying."),
        Quote("Suara yang yakin buat pelanggan rasa selamat.", "A confident voice makes customers feel safe."),
        Quote("Anda bukan mengganggu, anda menawarkan penyelesaian.", "You're not disturbing anyone; you're offering a solution."),
        Quote("Hari yang perlahan pun tetap bergerak ke depan.", "Even a slow day is still moving forward."),
        Quote("Tanya soalan yang betul, jawapan akan datang.", "Ask the right questions and the answers will come."),
        Quote("Pelanggan ingat cara anda buat mereka rasa.", "Customers remember how you made them feel."),
        Quote("Setiap panggilan ialah latihan untuk yang lebih baik.", "Every call is practice for a better one."),
        Quote("Fokus pada panggilan ini, bukan yang tadi.", "Focus on this call, not the last one."),
        Quote("Usaha hari ini, hasil minggu depan.", "Today's effort, next week's results."),
        Quote("Jangan kira penolakan, kira peluang.", "Don't count rejections; count chances."),
        Quote("Tenang, jelas, mesra. Itu sudah separuh jualan.", "Calm, clear, friendly. That's half the sale."),
        Quote("Juara bukan yang tak pernah jatuh, tapi yang terus dail.", "Champions aren't those who never fall, but those who keep dialling."),
        Quote("Satu \"ya\" boleh ubah seluruh hari anda.", "One \"yes\" can change your whole day."),
        Quote("Kenali keperluan dulu, baru tawarkan produk.", "Understand the need first, then offer the product."),
        Quote("Tenaga anda di awal panggilan menentukan hujungnya.", "Your energy at the start of a call decides how it ends."),
        Quote("Follow-up yang konsisten menutup jualan.", "Consistent follow-up closes sales."),
        Quote("Hari ini lebih baik dari semalam, itu sudah menang.", "Better than yesterday is already a win."),
        Quote("Percaya pada produk, pelanggan akan percaya pada anda.", "Believe in the product and customers will believe in you."),
        Quote("Rehat sekejap boleh, berhenti jangan.", "A short break is fine; quitting isn't."),
        Quote("Setiap nombor ada cerita, dengar dengan ikhlas.", "Every number has a story; listen sincerely."),
        Quote("Pasukan yang kuat bermula dengan anda.", "A strong team starts with you."),
    )

    /** Quote at an index (wraps). */
    fun at(index: Int): Quote = ALL[Math.floorMod(index, ALL.size)]

    /** The index after [index] (wraps). */
    fun next(index: Int): Int = Math.floorMod(index + 1, ALL.size)
}
