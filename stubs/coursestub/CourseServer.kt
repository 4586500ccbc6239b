// Stand-in for the course portal's mobile_api.php server (not the real portal): an in-memory HTTP
// server on 127.0.0.1, a free port, for the tests and the start command. Seeded from stubs/seed.json
// (or the system property course.seed), it does the real work of every action the app calls: users,
// profiles, enrolments, access, scoring, ranks, progress, drafts, chat, orders, pending payment
// references (which grant no access), PDF bytes and the update's APK bytes.
package coursestub

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.*
import java.util.zip.*

class CourseServer(seedPath: String = System.getProperty("course.seed") ?: "stubs/seed.json") {
    private class Out(val code: Int, val type: String, val bytes: ByteArray)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val seed = JsonParser().parse(File(seedPath).readText()).asJsonObject
    private fun list(k: String) = seed.getAsJsonArray(k)?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
    private val users = list("users"); private val courses = list("courses"); private val subjects = list("subjects")
    private val tests = list("tests"); private val questions = list("questions"); private val materials = list("materials")
    private val enrolments = list("enrolments"); private val attempts = list("attempts"); private val chat = list("chat")
    private val pending = mutableListOf<JsonObject>()
    private val drafts = mutableMapOf<Pair<Int, Int>, JsonObject>()
    private val chatSeen = mutableMapOf<Int, Int>()
    private var orders = 0
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var base = ""

    /** Version code of the update that check_app_update offers; a test may change it. */
    var latestVersionCode = seed.getAsJsonObject("app_update")?.i("version_code") ?: 2

    init {
        attempts.sortedBy { it.id }.forEach { a ->
            a.addProperty("attempt_number", mine(a.i("user_id"), a.i("test_id")).count { it.id <= a.id })
            grade(a)
        }
    }

    /** Starts the server and returns its base URL, "http://127.0.0.1:PORT". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/mobile_api.php") { handle(it) }
        s.createContext("/uploads/") { send(it, Out(200, "image/png", png())) } // pictures of banners and notifications
        pool = Executors.newCachedThreadPool { r -> Thread(r, "course-stub").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val out = try {
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val p = if (text.isBlank()) JsonObject() else JsonParser().parse(text).asJsonObject
            q.forEach { (k, v) -> if (!p.has(k)) p.addProperty(k, v) }
            synchronized(this) { route(q["action"] ?: "", p, p.i("user_id")) }
        } catch (e: Exception) {
            fail("Bad request: ${e.message}")
        }
        send(ex, out)
    }

    private fun send(ex: HttpExchange, out: Out) {
        ex.responseHeaders.add("Content-Type", out.type)
        ex.sendResponseHeaders(out.code, if (out.bytes.isEmpty()) -1 else out.bytes.size.toLong())
        ex.responseBody.use { it.write(out.bytes) }
    }

    private fun route(action: String, p: JsonObject, uid: Int): Out = when (action) {
        "auth_firebase" -> auth(p)
        "complete_profile" -> profile(p, true)
        "update_profile" -> profile(p, false)
        "bootstrap_app" -> ok(
            "announcement" to list("announcements").firstOrNull { it.get("active")?.asBoolean != false }?.pick("message", "banner_type"),
            "hero_banners" to (seed.get("hero_banners") ?: JsonArray()), "feedback_images" to (seed.get("feedback_images") ?: JsonArray()),
            "courses" to courses.map { courseItem(uid, it) },
            "unread_chat_count" to chat.count { it.i("user_id") == uid && it.s("sender") != "student" && it.id > (chatSeen[uid] ?: 0) })
        "course_workspace" -> workspace(uid, p.i("exam_id"))
        "stream_pdf" -> pdf(uid, p.i("id"))
        "load_cbt_exam" -> loadExam(uid, p.i("test_id"))
        "save_cbt_progress" -> saveDraft(uid, p)
        "submit_cbt_exam" -> submit(uid, p)
        "view_result" -> result(uid, p.i("attempt_id"))
        "chat_poll" -> if (user(uid) == null) fail("Please sign in to chat") else {
            val ms = chat.filter { it.i("user_id") == uid && it.id > p.i("last_id") }.sortedBy { it.id }
            chatSeen[uid] = maxOf(chatSeen[uid] ?: 0, ms.maxOfOrNull { it.id } ?: 0)
            ok("messages" to ms.map { it.pick("id", "sender", "message", "created_at") })
        }
        "chat_send" -> {
            val msg = p.s("message").trim()
            if (user(uid) == null) fail("Please sign in to chat")
            else if (msg.isEmpty() || msg.length > 2000) fail("Message must be 1 to 2000 characters")
            else jo("id" to next(chat), "user_id" to uid, "sender" to "student", "message" to msg, "created_at" to stamp())
                .also { chat += it }.let { ok("id" to it.id) }
        }
        "create_razorpay_order" -> order(uid, p.i("exam_id"))
        "submit_payment_reference" -> paymentReference(uid, p)
        "check_app_update" -> ok("version_code" to latestVersionCode, "version_name" to "$latestVersionCode.0",
            "apk_url" to "$base/mobile_api.php?action=download_apk")
        "download_apk" -> Out(200, "application/vnd.android.package-archive", apk())
        else -> fail("Unknown action: $action")
    }

    // ---- users and profiles
    private fun auth(p: JsonObject): Out {
        val email = p.s("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return fail("A valid Google account email is required")
        val u = users.find { it.s("gmail") == email } ?: jo("id" to next(users), "name" to p.s("name").trim().ifEmpty { email.substringBefore('@') },
            "gmail" to email, "mobile" to "", "branch" to "", "exam_target" to "", "is_profile_complete" to 0).also { users += it }
        return ok("needs_profile" to (u.i("is_profile_complete") == 0), "user" to u)
    }

    private fun profile(p: JsonObject, complete: Boolean): Out {
        val u = user(p.i("user_id")) ?: return fail("Please sign in first")
        val (name, mobile, branch) = listOf("name", "mobile", "branch").map { p.s(it).trim() }
        val email = p.s("gmail").ifEmpty { p.s("email") }.trim()
        when {
            name.isEmpty() && (complete || p.has("name")) -> return fail("Please enter your full name")
            email.isNotEmpty() && !email.equals(u.s("gmail"), true) -> return fail("Email is locked and cannot be changed")
            complete && !Regex("\\d{10}").matches(mobile) -> return fail("Please enter a valid 10-digit mobile number")
            mobile.isNotEmpty() && mobile != u.s("mobile").filter(Char::isDigit) && (u.s("mobile").isNotEmpty() || !complete) ->
                return fail("Mobile number is locked and cannot be changed")
            complete && users.any { it !== u && it.s("mobile") == mobile } -> return fail("This mobile number belongs to another account")
            complete && branch.isEmpty() -> return fail("Please choose your branch")
        }
        if (name.isNotEmpty()) u.addProperty("name", name)
        if (branch.isNotEmpty()) u.addProperty("branch", branch)
        if (p.s("exam_target").isNotBlank()) u.addProperty("exam_target", p.s("exam_target").trim())
        if (complete) u.put("mobile" to mobile, "is_profile_complete" to 1)
        return ok("message" to "Profile saved", "user" to u)
    }

    // ---- courses, access and the workspace
    private fun courseItem(uid: Int, c: JsonObject): JsonObject {
        val exp = enrolment(uid, c.id)?.let { expiry(it) }
        val free = c.i("price") == 0 && user(uid) != null
        val pend = pending.lastOrNull { it.i("user_id") == uid && it.i("exam_id") == c.id }?.takeUnless { hasAccess(uid, c) }
        val ts = testsOf(c.id)
        val ms = materials.filter { it.i("exam_id") == c.id }
        return c.deepCopy().put("features" to (c.get("features") ?: JsonArray()),
            "has_tests" to if (ts.isEmpty()) 0 else 1, "has_materials" to if (ms.isEmpty()) 0 else 1, "has_videos" to 0,
            "subject_count" to subjects.count { it.i("exam_id") == c.id }, "test_count" to ts.size, "materials_count" to ms.size,
            "video_count" to 0, "is_enrolled" to (exp != null || free), "is_expired" to (exp?.isBefore(LocalDate.now()) == true),
            "days_left" to (exp?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).coerceAtLeast(0).toInt() } ?: 0),
            "expires_at" to (exp?.let { DAY.format(it) } ?: if (free) "Lifetime Access" else ""),
            "has_pending_request" to (pend != null), "pending_reference" to (pend?.s("utr_number") ?: ""), "pending_date" to (pend?.s("date") ?: ""))
    }

    private fun workspace(uid: Int, cid: Int): Out {
        val c = course(cid) ?: return fail("Course not found")
        val ts = testsOf(cid)
        val ms = materials.filter { it.i("exam_id") == cid }
        val mine = attempts.filter { a -> a.i("user_id") == uid && ts.any { it.id == a.i("test_id") } }.sortedByDescending { it.id }
        val (corr, wrong) = listOf("correct_count", "wrong_count").map { k -> mine.sumOf { it.i(k) } }
        val done = mine.map { it.i("test_id") }.distinct().size
        val exp = enrolment(uid, cid)?.let { expiry(it) }
        return ok("has_access" to hasAccess(uid, c),
            "subjects" to subjects.filter { it.i("exam_id") == cid }.map { s ->
                fun n(kind: String) = ms.count { it.i("subject_id") == s.id && it.s("kind") == kind }
                s.pick("id", "name").put("notes_count" to n("notes"), "pyq_count" to n("pyq"),
                    "practice_count" to ts.count { it.i("subject_id") == s.id }, "video_count" to 0)
            },
            "blueprints" to ms.filter { it.s("kind") == "blueprint" }.map { material(it) },
            "materials" to ms.filter { it.s("kind") != "blueprint" }.map { material(it) },
            "tests" to ts.map { testItem(uid, it) },
            "history" to mine.map { a ->
                val t = test(a.i("test_id"))!!
                a.pick("id", "test_id", "attempt_number", "score", "correct_count", "wrong_count", "unattempted_count",
                    "time_taken_seconds", "submitted_at").put("test_title" to t.s("title"), "subject_name" to subjectName(t.i("subject_id")))
            },
            "progress" to jo("completion_pct" to if (ts.isEmpty()) 0 else done * 100 / ts.size, "tests_completed" to done,
                "total_tests" to ts.size, "overall_accuracy" to pct(corr, corr + wrong),
                "avg_score" to round(mine.map { it.d("score") }.average().takeUnless { it.isNaN() } ?: 0.0),
                "best_score" to (mine.maxOfOrNull { it.d("score") } ?: 0.0), "total_attempts" to mine.size,
                "attempts_history" to mine.map {
                    jo("attempt_id" to it.id, "test_title" to test(it.i("test_id"))!!.s("title"), "score" to it.d("score"),
                        "accuracy" to pct(it.i("correct_count"), it.i("correct_count") + it.i("wrong_count")))
                }),
            "expires_at" to (exp?.let { DAY.format(it) } ?: if (c.i("price") == 0 && user(uid) != null) "Lifetime Access" else ""),
            "is_expired" to (exp?.isBefore(LocalDate.now()) == true), "price" to c.i("price"))
    }

    private fun material(m: JsonObject) = m.pick("id", "title", "kind").put("subject_name" to subjectName(m.i("subject_id")))

    private fun testItem(uid: Int, t: JsonObject): JsonObject {
        val mine = mine(uid, t.id)
        val best = mine.reduceOrNull { a, b -> if (ahead(b, a)) b else a }
        val d = drafts[uid to t.id]
        return t.pick("id", "subject_id", "title", "duration_minutes", "marks_per_correct", "negative_per_wrong", "scheduled_at", "max_attempts")
            .put("subject_name" to subjectName(t.i("subject_id")), "total_questions" to questionsOf(t.id).size,
                "access_level" to if (courseOf(t)?.i("price") == 0) "free" else "paid", "can_attempt" to (refusal(uid, t) == null),
                "is_scheduled" to opensLater(t), "attempts_taken" to mine.size, "latest_attempt_id" to (mine.maxOfOrNull { it.id } ?: 0),
                "best_score" to (best?.d("score") ?: 0.0), "rank" to (best?.let { rank(it) } ?: 0),
                "has_draft" to (d != null), "draft_time_remaining" to (d?.i("time_remaining") ?: 0))
    }

    /** Why uid may not take test t now, or null when they may. */
    private fun refusal(uid: Int, t: JsonObject): String? {
        val c = courseOf(t) ?: return "Course not found"
        return when {
            user(uid) == null -> "Please sign in to take a test"
            !hasAccess(uid, c) -> "Enrol in ${c.s("name")} to take this test"
            opensLater(t) -> "This test opens at ${t.s("scheduled_at")}"
            t.i("max_attempts") in 1..mine(uid, t.id).size -> "No attempts left for this test"
            else -> null
        }
    }

    // ---- CBT exams
    private fun loadExam(uid: Int, tid: Int): Out {
        val t = test(tid) ?: return fail("Test not found")
        refusal(uid, t)?.let { return fail(it) }
        val d = drafts[uid to tid]
        val dur = t.i("duration_minutes") * 60
        return ok("test" to t.pick("id", "title", "marks_per_correct", "negative_per_wrong").put("duration_seconds" to dur),
            "session" to (d ?: jo("current_q" to 0, "answers" to JsonObject(), "visited" to JsonArray(), "review" to JsonArray(), "time_remaining" to dur)),
            "questions" to questionsOf(tid).mapIndexed { n, q -> question(q, n + 1, false) })
    }

    /** Body: user_id, test_id, current_q, answers {question id: letter}, visited, review, time_remaining or time_taken. */
    private fun saveDraft(uid: Int, p: JsonObject): Out {
        val t = test(p.i("test_id")) ?: return fail("Test not found")
        refusal(uid, t)?.let { return fail(it) }
        val dur = t.i("duration_minutes") * 60
        drafts[uid to t.id] = jo("current_q" to p.i("current_q"), "answers" to tree(p.get("answers"), JsonObject()),
            "visited" to tree(p.get("visited"), JsonArray()), "review" to tree(p.get("review"), JsonArray()),
            "time_remaining" to (if (p.has("time_remaining")) p.i("time_remaining") else dur - p.i("time_taken")).coerceIn(0, dur))
        return ok("message" to "Progress saved")
    }

    private fun submit(uid: Int, p: JsonObject): Out {
        val t = test(p.i("test_id")) ?: return fail("Test not found")
        refusal(uid, t)?.let { return fail(it) }
        val a = jo("id" to next(attempts), "user_id" to uid, "test_id" to t.id, "attempt_number" to mine(uid, t.id).size + 1,
            "answers" to tree(p.get("answers"), JsonObject()), "time_taken_seconds" to p.i("time_taken").coerceAtLeast(0), "submitted_at" to stamp())
        grade(a)
        attempts += a
        drafts.remove(uid to t.id)
        return ok("attempt_id" to a.id, "score" to a.d("score"))
    }

    /** Scores an attempt's answers: marks_per_correct for each right letter, minus negative_per_wrong for each wrong one. */
    private fun grade(a: JsonObject) {
        val t = test(a.i("test_id")) ?: return
        val ans = tree(a.get("answers"), JsonObject()).asJsonObject
        val got = questionsOf(t.id).map { q -> ans.s("${q.id}").trim().uppercase().let { if (it in "ABCD" && it.length == 1) it == q.s("correct_option") else null } }
        val (c, w) = listOf(true, false).map { v -> got.count { it == v } }
        a.put("answers" to ans, "score" to round(c * t.d("marks_per_correct") - w * t.d("negative_per_wrong")),
            "correct_count" to c, "wrong_count" to w, "unattempted_count" to got.size - c - w)
    }

    private fun result(uid: Int, aid: Int): Out {
        val a = attempts.find { it.id == aid } ?: return fail("Result not found")
        if (a.i("user_id") != uid) return fail("This result belongs to another student")
        val t = test(a.i("test_id"))!!
        val board = board(t.id)
        return ok("scorecard" to a.pick("attempt_number", "score", "correct_count", "wrong_count", "unattempted_count", "time_taken_seconds")
                .put("test_title" to t.s("title"), "subject_name" to subjectName(t.i("subject_id")), "rank" to rank(a), "total_candidates" to board.size)
                .also { it.add("marks_per_correct", t.get("marks_per_correct")); it.add("negative_per_wrong", t.get("negative_per_wrong")) },
            "leaderboard" to board.take(50).map { b ->
                val u = user(b.i("user_id"))
                b.pick("user_id", "score", "correct_count", "wrong_count", "time_taken_seconds")
                    .put("student_name" to (u?.s("name") ?: "Student"), "branch" to u?.s("branch")?.ifBlank { null })
            },
            "solutions" to questionsOf(t.id).mapIndexed { n, q ->
                question(q, n + 1, true).put("student_answer" to a.getAsJsonObject("answers").s("${q.id}").ifBlank { null })
            })
    }

    private fun question(q: JsonObject, no: Int, withKey: Boolean): JsonObject {
        val o = q.pick("id", "question_en", "question_gu").put("question_no" to no)
        "abcd".forEachIndexed { i, l ->
            o.add("option_${l}_en", q.getAsJsonArray("options_en")[i])
            o.add("option_${l}_gu", q.getAsJsonArray("options_gu")?.get(i))
        }
        return if (withKey) o.also { it.add("correct_option", q.get("correct_option")) }.put(
            "explanation_en" to q.s("explanation_en").ifEmpty { null }, "explanation_gu" to q.s("explanation_gu").ifEmpty { null }) else o
    }

    /** a is ahead of b: a higher score, or the same score in less time. */
    private fun ahead(a: JsonObject, b: JsonObject) = a.d("score") > b.d("score") ||
        (a.d("score") == b.d("score") && a.i("time_taken_seconds") < b.i("time_taken_seconds"))

    /** Each student's best attempt at the test, best first. */
    private fun board(tid: Int) = attempts.filter { it.i("test_id") == tid }.groupBy { it.i("user_id") }.values
        .map { it.reduce { a, b -> if (ahead(b, a)) b else a } }
        .sortedWith(compareBy({ -it.d("score") }, { it.i("time_taken_seconds") }, { it.id }))

    private fun rank(a: JsonObject) = 1 + board(a.i("test_id")).count { it.i("user_id") != a.i("user_id") && ahead(it, a) }

    // ---- orders, payment references, files
    private fun buyRefusal(uid: Int, c: JsonObject?): String? = when {
        user(uid) == null -> "Please sign in to buy a course"
        c == null -> "Course not found"
        c.i("price") <= 0 -> "This course is free; no payment is needed"
        hasAccess(uid, c) -> "You are already enrolled in this course"
        else -> null
    }

    private fun order(uid: Int, cid: Int): Out {
        buyRefusal(uid, course(cid))?.let { return fail(it) }
        val (u, c) = user(uid)!! to course(cid)!!
        // The order id is made here from a local counter and is never created through Razorpay's
        // Orders API, so Razorpay does not know it, unlike the ids that API returns; nothing here
        // checks a payment against it.
        return ok("order_id" to "order_stub%06d".format(++orders), "key" to (seed.get("payment_key")?.asString ?: "rzp_test_standin"),
            "amount" to c.i("price") * 100, "currency" to "INR", "course_name" to c.s("name"), "user_name" to u.s("name"),
            "user_email" to u.s("gmail"), "user_contact" to u.s("mobile"))
    }

    private fun paymentReference(uid: Int, p: JsonObject): Out {
        val cid = p.i("exam_id")
        buyRefusal(uid, course(cid))?.let { return fail(it) }
        val ref = p.s("utr_number").ifBlank { p.s("reference_text") }.trim()
        if (ref.isEmpty()) return fail("Please enter the payment reference")
        pending.removeAll { it.i("user_id") == uid && it.i("exam_id") == cid }
        pending += p.pick("payment_method", "reference_text").put("user_id" to uid, "exam_id" to cid, "utr_number" to ref, "date" to DAY.format(LocalDate.now()))
        return ok("message" to "Payment reference received; the enrolment is pending verification")
    }

    /** A one-page PDF made for the material, to a student with access to its course. */
    private fun pdf(uid: Int, id: Int): Out {
        val m = materials.find { it.id == id } ?: return Out(404, "text/plain", "Material not found".toByteArray())
        val c = course(m.i("exam_id"))!!
        if (!hasAccess(uid, c)) return Out(403, "text/plain", "No access to this material".toByteArray())
        val sub = subjectName(m.i("subject_id"))
        val lines = listOf(m.s("title"), "Course: ${c.s("name")}", "Subject: $sub", "Type: ${m.s("kind")}",
            "Issued to ${user(uid)!!.s("name")} on ${DAY.format(LocalDate.now())}") + (1..40).map { "$sub - ${m.s("title")}: section $it of 40" }
        val text = lines.mapIndexed { i, l ->
            "BT /F1 10 Tf 50 ${800 - i * 16} Td (${l.filter { it in ' '..'~' && it !in "\\()" }}) Tj ET"
        }.joinToString("\n")
        val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${text.length} >>\nstream\n$text\nendstream")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n").append(offsets.joinToString("") { "%010d 00000 n \n".format(it) })
            .append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return Out(200, "application/pdf", sb.toString().toByteArray(Charsets.US_ASCII))
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        val img = java.awt.image.BufferedImage(96, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = java.awt.Color(0x38BDF8); fillRect(0, 0, 96, 48); dispose() }
        javax.imageio.ImageIO.write(img, "png", it)
    }.toByteArray()

    // The package is a zip that holds only a plain-text AndroidManifest.xml. It has no compiled
    // manifest, no code and no signature, so Android's package installer will not install it,
    // unlike a real APK.
    private fun apk(): ByteArray = ByteArrayOutputStream().also { bo ->
        ZipOutputStream(bo).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml"))
            z.write("<!-- stand-in update package, versionCode $latestVersionCode -->\n".repeat(64).toByteArray())
        }
    }.toByteArray()

    // ---- lookups and helpers
    private val JsonObject.id get() = i("id")
    private fun user(id: Int) = users.find { it.id == id }.takeIf { id > 0 }
    private fun course(id: Int) = courses.find { it.id == id }
    private fun test(id: Int) = tests.find { it.id == id }
    private fun mine(uid: Int, tid: Int) = attempts.filter { it.i("user_id") == uid && it.i("test_id") == tid }
    private fun courseOf(t: JsonObject) = subjects.find { it.id == t.i("subject_id") }?.let { course(it.i("exam_id")) }
    private fun testsOf(cid: Int) = tests.filter { courseOf(it)?.id == cid }
    private fun questionsOf(tid: Int) = questions.filter { it.i("test_id") == tid }
    private fun subjectName(id: Int) = subjects.find { it.id == id }?.s("name") ?: "Complete Syllabus"
    private fun enrolment(uid: Int, cid: Int) = enrolments.find { it.i("user_id") == uid && it.i("exam_id") == cid }.takeIf { user(uid) != null }
    private fun expiry(e: JsonObject) = LocalDate.parse(e.s("expires_at"), DAY)
    private fun hasAccess(uid: Int, c: JsonObject) = user(uid) != null &&
        (c.i("price") == 0 || enrolment(uid, c.id)?.let { !expiry(it).isBefore(LocalDate.now()) } == true)
    private fun opensLater(t: JsonObject) = t.s("scheduled_at").isNotBlank() && LocalDateTime.parse(t.s("scheduled_at"), STAMP).isAfter(LocalDateTime.now())
    private fun next(l: List<JsonObject>) = (l.maxOfOrNull { it.id } ?: 0) + 1
    private fun stamp() = STAMP.format(LocalDateTime.now())
    private fun round(x: Double) = Math.round(x * 100) / 100.0
    private fun pct(a: Int, b: Int) = if (b == 0) 0.0 else Math.round(1000.0 * a / b) / 10.0

    /** A JSON value, or the JSON text that a caller sent as a string instead. */
    private fun tree(e: JsonElement?, empty: JsonElement): JsonElement = when {
        e == null || e.isJsonNull -> empty
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> runCatching { JsonParser().parse(e.asString) }.getOrDefault(empty)
        else -> e
    }

    private fun JsonObject.put(vararg p: Pair<String, Any?>) = apply { p.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }
    private fun JsonObject.pick(vararg k: String) = JsonObject().also { o -> k.forEach { o.add(it, get(it)) } }
    private fun jo(vararg p: Pair<String, Any?>) = JsonObject().put(*p)
    private fun json(o: JsonObject) = Out(200, "application/json; charset=utf-8", gson.toJson(o).toByteArray())
    private fun ok(vararg p: Pair<String, Any?>) = json(jo("success" to true, *p))
    private fun fail(msg: String) = json(jo("success" to false, "error" to msg))

    private companion object {
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        fun JsonObject.i(k: String) = get(k)?.let { runCatching { it.asInt }.getOrNull() } ?: 0
        fun JsonObject.d(k: String) = get(k)?.let { runCatching { it.asDouble }.getOrNull() } ?: 0.0
        fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() } ?: ""
    }
}
