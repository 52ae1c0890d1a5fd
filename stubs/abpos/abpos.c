/*
 * Stand-in for the native abpos library and the loyalty server behind it, which can't be had
 * here. It implements the functions that BPOSAdapter declares and does the server's work itself,
 * in plain files under the working directory given to BPOSInitPath:
 *   CARDS      one card a line: number balance activated locked (amounts in kopecks)
 *   JOURNAL    one operation a line: time rrn operation card amount bonus referenced-card done
 *              (done: amount returned so far, -1 once cancelled)
 *   OFFLINE    the offline queue: rrn operation card sent(0/1)
 *   LOG        a line per operation, refusal and offline send; TRACE.TXT a line per call
 *   STATE      the last response state
 * Every failure is -405 with a response state (CARD_NOT_FOUND, ...) or one of the codes below.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

#define ERR_SERVER (-405)
#define ERR_NO_CONFIG (-101)
#define ERR_NO_TRANSACTION (-102)
#define ERR_FILE (-103)
#define ERR_AMOUNT (-104)
#define BONUS_PERCENT 5
#define FIELD 64

typedef struct { char number[FIELD]; long long balance; int activated, locked; } Card;
typedef struct {
    char time[FIELD]; long rrn; char op[FIELD], card[FIELD]; long long amount, bonus;
    char ref[FIELD]; long long done;
} Entry;

static char work_dir[1024];
static char state[FIELD] = "OK";
static char card_number[FIELD], employee[FIELD];
static int in_transaction;
static char receipt_header[512], receipt_body[1024], receipt_footer[256];
static char *report;
static size_t report_len, report_cap;
static Card *cards;
static int card_count;
static Entry *journal;
static int journal_count;

/* ---- helpers ---- */

static void now(char *out, size_t size) {
    time_t t = time(NULL);
    strftime(out, size, "%Y-%m-%dT%H:%M:%S", localtime(&t));
}

static void path(char *out, size_t size, const char *name) {
    snprintf(out, size, "%s/%s", work_dir, name);
}

static void append_line(const char *name, const char *fmt, ...) {
    char file[1200], stamp[FIELD];
    path(file, sizeof file, name);
    FILE *f = fopen(file, "a");
    if (!f) return;
    now(stamp, sizeof stamp);
    fprintf(f, "%s ", stamp);
    va_list args;
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

/* STATE holds the last response state and card. */
static void save_state(void) {
    char file[1200], stamp[FIELD];
    path(file, sizeof file, "STATE");
    FILE *f = fopen(file, "w");
    if (!f) return;
    now(stamp, sizeof stamp);
    fprintf(f, "%s %s %s\n", stamp, state, card_number);
    fclose(f);
}

static void jcopy(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static int refuse(const char *response_state) {
    snprintf(state, sizeof state, "%s", response_state);
    append_line("LOG", "refused %s card=%s", state, card_number);
    save_state();
    return ERR_SERVER;
}

static void money(char *out, size_t size, long long kopecks) {
    long long a = kopecks < 0 ? -kopecks : kopecks;
    snprintf(out, size, "%s%lld.%02lld", kopecks < 0 ? "-" : "", a / 100, a % 100);
}

static void report_add(const char *fmt, ...) {
    char line[512];
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    if (n < 0) return;
    if ((size_t) n >= sizeof line) n = sizeof line - 1;
    if (report_len + n + 1 > report_cap) {
        report_cap = (report_len + n + 1) * 2;
        report = realloc(report, report_cap);
    }
    memcpy(report + report_len, line, n + 1);
    report_len += n;
}

/* ---- cards and journal files ---- */

static void load_cards(void) {
    char file[1200];
    Card c;
    card_count = 0;
    path(file, sizeof file, "CARDS");
    FILE *f = fopen(file, "r");
    if (!f) return;
    while (fscanf(f, "%63s %lld %d %d", c.number, &c.balance, &c.activated, &c.locked) == 4) {
        cards = realloc(cards, sizeof(Card) * (card_count + 1));
        cards[card_count++] = c;
    }
    fclose(f);
}

static void save_cards(void) {
    char file[1200];
    path(file, sizeof file, "CARDS");
    FILE *f = fopen(file, "w");
    if (!f) return;
    for (int i = 0; i < card_count; i++)
        fprintf(f, "%s %lld %d %d\n", cards[i].number, cards[i].balance, cards[i].activated, cards[i].locked);
    fclose(f);
}

static Card *find_card(const char *number) {
    for (int i = 0; i < card_count; i++)
        if (strcmp(cards[i].number, number) == 0) return &cards[i];
    return NULL;
}

static Card *add_card(const char *number) {
    Card *c = find_card(number);
    if (c) return c;
    cards = realloc(cards, sizeof(Card) * (card_count + 1));
    c = &cards[card_count++];
    memset(c, 0, sizeof *c);
    snprintf(c->number, sizeof c->number, "%s", number);
    return c;
}

/* The card of the transaction, activated and not locked, or NULL with the state set. */
static Card *usable_card(const char *number) {
    Card *c = find_card(number);
    if (!c || !c->activated) { refuse("CARD_NOT_FOUND"); return NULL; }
    if (c->locked) { refuse("LOCKED_CARD"); return NULL; }
    return c;
}

static void load_journal(void) {
    char file[1200];
    Entry e;
    journal_count = 0;
    path(file, sizeof file, "JOURNAL");
    FILE *f = fopen(file, "r");
    if (!f) return;
    while (fscanf(f, "%63s %ld %63s %63s %lld %lld %63s %lld", e.time, &e.rrn, e.op, e.card,
                  &e.amount, &e.bonus, e.ref, &e.done) == 8) {
        journal = realloc(journal, sizeof(Entry) * (journal_count + 1));
        journal[journal_count++] = e;
    }
    fclose(f);
}

static void save_journal(void) {
    char file[1200];
    path(file, sizeof file, "JOURNAL");
    FILE *f = fopen(file, "w");
    if (!f) return;
    for (int i = 0; i < journal_count; i++) {
        Entry *e = &journal[i];
        fprintf(f, "%s %ld %s %s %lld %lld %s %lld\n", e->time, e->rrn, e->op, e->card,
                e->amount, e->bonus, e->ref, e->done);
    }
    fclose(f);
}

static Entry *find_entry(const char *rrn_text) {
    char *end;
    long rrn = strtol(rrn_text, &end, 10);
    if (*rrn_text == 0 || *end != 0) return NULL;
    for (int i = 0; i < journal_count; i++)
        if (journal[i].rrn == rrn && strcmp(journal[i].card, card_number) == 0) return &journal[i];
    return NULL;
}

static int reversible(const Entry *e) {
    return e->done == 0 && (strcmp(e->op, "EARN") == 0 || strcmp(e->op, "SPEND") == 0
        || strcmp(e->op, "DEPOSIT") == 0 || strcmp(e->op, "GIFT_CARD") == 0
        || strcmp(e->op, "REFER_A_FRIEND") == 0);
}

static const char *op_title(const char *op) {
    static const char *titles[][2] = {
        {"BALANCE", "Баланс"}, {"EARN", "Начисление"}, {"SPEND", "Списание"},
        {"ACTIVATION", "Активация"}, {"GIFT_CARD", "Подарочная карта"},
        {"REFER_A_FRIEND", "Приведи друга"}, {"DEPOSIT", "Пополнение"},
        {"EXCHANGE", "Замена карты"}, {"CANCEL", "Отмена"}, {"CASHBACK", "Возврат"}};
    for (size_t i = 0; i < sizeof titles / sizeof titles[0]; i++)
        if (strcmp(titles[i][0], op) == 0) return titles[i][1];
    return op;
}

/* Journals one operation of the transaction's card, queues it offline and fills the receipt. */
static int record(const char *op, long long amount, long long bonus, const char *ref) {
    Entry e;
    long rrn = 0;
    for (int i = 0; i < journal_count; i++)
        if (journal[i].rrn > rrn) rrn = journal[i].rrn;
    memset(&e, 0, sizeof e);
    now(e.time, sizeof e.time);
    e.rrn = rrn + 1;
    snprintf(e.op, sizeof e.op, "%s", op);
    snprintf(e.card, sizeof e.card, "%s", card_number);
    snprintf(e.ref, sizeof e.ref, "%s", ref && *ref ? ref : "-");
    e.amount = amount;
    e.bonus = bonus;
    journal = realloc(journal, sizeof(Entry) * (journal_count + 1));
    journal[journal_count++] = e;
    save_journal();
    save_cards();
    if (strcmp(op, "BALANCE") != 0) append_line("OFFLINE", "%012ld %s %s 0", e.rrn, op, e.card);
    append_line("LOG", "%012ld %s card=%s amount=%lld bonus=%lld", e.rrn, op, e.card, amount, bonus);

    char terminal[FIELD] = "-", file[1200], text[4096], a[32], b[32], c[32];
    path(file, sizeof file, "CONFIG.JSN");
    FILE *f = fopen(file, "r");
    if (f) {
        size_t n = fread(text, 1, sizeof text - 1, f);
        text[n] = 0;
        fclose(f);
        char *key = strstr(text, "\"terminalId\"");
        if (key && (key = strchr(key + 12, '"'))) sscanf(key + 1, "%63[^\"]", terminal);
    }
    Card *card = find_card(card_number);
    money(a, sizeof a, amount);
    money(b, sizeof b, bonus);
    money(c, sizeof c, card ? card->balance : 0);
    snprintf(receipt_header, sizeof receipt_header, "Терминал: %s\nДата: %.10s %s\n", terminal, e.time, e.time + 11);
    snprintf(receipt_body, sizeof receipt_body,
             "Операция: %s\nКарта: %s\nСумма: %s\nБонусы: %s\nБаланс: %s\n", op_title(op), card_number, a, b, c);
    snprintf(receipt_footer, sizeof receipt_footer, "RRN: %012ld\nКассир: %s\n", e.rrn, employee);
    snprintf(state, sizeof state, "OK");
    save_state();
    return 0;
}

/* Reads the amount back from a bill file: the digits after its "amount" key or tag. */
static int bill_amount(const char *name, long long *amount) {
    char file[1200], text[8192];
    path(file, sizeof file, name);
    FILE *f = fopen(file, "r");
    if (!f) return ERR_FILE;
    size_t n = fread(text, 1, sizeof text - 1, f);
    text[n] = 0;
    fclose(f);
    char *p = strstr(text, "amount");
    if (!p) return refuse("INCORRECT_BILL");
    p += 6;
    while (*p && (*p < '0' || *p > '9')) p++;
    *amount = atoll(p);
    return *amount > 0 ? 0 : refuse("INCORRECT_BILL");
}

static int begin_call(const char *name) {
    append_line("TRACE.TXT", "%s card=%s", name, card_number);
    snprintf(state, sizeof state, "OK");
    if (!in_transaction) return ERR_NO_TRANSACTION;
    load_cards();
    load_journal();
    return 0;
}

/* ---- JNI ---- */

#define FN(name) Java_com_zenteria_bposmobile_BPOSAdapter_##name

JNIEXPORT jint JNICALL FN(BPOSInitPath)(JNIEnv *env, jobject self, jstring dir) {
    char file[1200];
    struct stat st;
    jcopy(env, dir, work_dir, sizeof work_dir);
    append_line("TRACE.TXT", "BPOSInitPath %s", work_dir);
    path(file, sizeof file, "CONFIG.JSN");
    return stat(file, &st) == 0 ? 0 : ERR_NO_CONFIG;
}

JNIEXPORT jint JNICALL FN(BPOSClean)(JNIEnv *env, jobject self) {
    append_line("TRACE.TXT", "BPOSClean");
    in_transaction = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(CreateTransaction)(JNIEnv *env, jobject self, jstring card, jstring employee_id) {
    jcopy(env, card, card_number, sizeof card_number);
    jcopy(env, employee_id, employee, sizeof employee);
    append_line("TRACE.TXT", "CreateTransaction card=%s employee=%s", card_number, employee);
    receipt_header[0] = receipt_body[0] = receipt_footer[0] = 0;
    in_transaction = 0;
    snprintf(state, sizeof state, "OK");
    if (card_number[0] == 0 || strspn(card_number, "0123456789") != strlen(card_number))
        return refuse("CARD_NUMBER_INCORRECT");
    in_transaction = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(CloseTransaction)(JNIEnv *env, jobject self) {
    append_line("TRACE.TXT", "CloseTransaction");
    in_transaction = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(BalanceProc)(JNIEnv *env, jobject self) {
    int res = begin_call("BalanceProc");
    if (res) return res;
    if (!usable_card(card_number)) return ERR_SERVER;
    return record("BALANCE", 0, 0, NULL);
}

static int create_bill(JNIEnv *env, jlong amount, jstring name, int category, int categorised) {
    char file_name[FIELD], file[1200];
    jcopy(env, name, file_name, sizeof file_name);
    append_line("TRACE.TXT", "CreateAmountBill %s amount=%lld category=%d", file_name, (long long) amount, category);
    if (amount < 0) return ERR_AMOUNT;
    path(file, sizeof file, file_name);
    FILE *f = fopen(file, "w");
    if (!f) return ERR_FILE;
    fprintf(f, "<bill><amount>%lld</amount>", (long long) amount);
    if (categorised) fprintf(f, "<category>%d</category>", category);
    fprintf(f, "</bill>\n");
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL FN(CreateAmountBill)(JNIEnv *env, jobject self, jlong amount, jstring name) {
    return create_bill(env, amount, name, 0, 0);
}

JNIEXPORT jint JNICALL FN(CreateAmountBillCategorised)(JNIEnv *env, jobject self, jlong amount, jstring name, jint category) {
    return create_bill(env, amount, name, category, 1);
}

JNIEXPORT jint JNICALL FN(PaymentAndConfirmProc)(JNIEnv *env, jobject self, jint spend, jstring bill) {
    char bill_file[FIELD];
    long long amount;
    int res = begin_call("PaymentAndConfirmProc");
    if (res) return res;
    jcopy(env, bill, bill_file, sizeof bill_file);
    Card *card = find_card(card_number);
    if (!card || !card->activated) return refuse("ACTIVATION_REQUIRED");
    if (card->locked) return refuse("LOCKED_CARD");
    if ((res = bill_amount(bill_file, &amount))) return res;
    long long bonus = amount * BONUS_PERCENT / 100;
    if (spend) bonus = -(amount < card->balance ? amount : card->balance);
    card->balance += bonus;
    return record(spend ? "SPEND" : "EARN", amount, bonus, NULL);
}

JNIEXPORT jint JNICALL FN(ActivationProc)(JNIEnv *env, jobject self, jstring type_s, jstring bill, jint amount, jstring bonus_type, jstring refer) {
    char type[FIELD], bill_file[FIELD], referrer_number[FIELD];
    long long bill_sum = 0;
    int res = begin_call("ActivationProc");
    if (res) return res;
    jcopy(env, type_s, type, sizeof type);
    jcopy(env, bill, bill_file, sizeof bill_file);
    jcopy(env, refer, referrer_number, sizeof referrer_number);
    Card *card = find_card(card_number);
    if (card && card->locked) return refuse("LOCKED_CARD");
    if (card && card->activated) return refuse("ALREADY_ACTIVATED");
    if (strcmp(type, "GIFT_CARD") == 0) {
        if (amount <= 0) return ERR_AMOUNT;
        card = add_card(card_number);
        card->activated = 1;
        card->balance += amount;
        return record("GIFT_CARD", amount, amount, NULL);
    }
    if (strcmp(type, "SIMPLE_ACTIVATION") == 0) {
        add_card(card_number)->activated = 1;
        return record("ACTIVATION", 0, 0, NULL);
    }
    if (strcmp(type, "REFER_A_FRIEND") == 0) {
        if ((res = bill_amount(bill_file, &bill_sum))) return res;
        if (strcmp(referrer_number, card_number) == 0) return refuse("CARD_NOT_FOUND");
        Card *referrer = usable_card(referrer_number);
        if (!referrer) return ERR_SERVER;
        long long bonus = bill_sum * BONUS_PERCENT / 100;
        referrer->balance += bonus;
        add_card(card_number)->activated = 1;
        return record("REFER_A_FRIEND", bill_sum, bonus, referrer_number);
    }
    return refuse("REQUEST_PARSING_ERROR");
}

JNIEXPORT jint JNICALL FN(DepositProc)(JNIEnv *env, jobject self, jint amount) {
    int res = begin_call("DepositProc");
    if (res) return res;
    Card *card = usable_card(card_number);
    if (!card) return ERR_SERVER;
    if (amount <= 0) return ERR_AMOUNT;
    card->balance += amount;
    return record("DEPOSIT", amount, amount, NULL);
}

JNIEXPORT jint JNICALL FN(ExchangeProc)(JNIEnv *env, jobject self, jstring token_s) {
    char token[FIELD];
    int res = begin_call("ExchangeProc");
    if (res) return res;
    jcopy(env, token_s, token, sizeof token);
    Card *old = find_card(token);
    if (!old || old->locked || !old->activated || strcmp(token, card_number) == 0) return refuse("INCORRECT_TOKEN");
    Card *card = find_card(card_number);
    if (card && card->locked) return refuse("LOCKED_CARD");
    long long moved = old->balance;
    old->balance = 0;
    old->locked = 1;
    card = add_card(card_number); /* may move the array: old is not used after this */
    card->activated = 1;
    card->balance += moved;
    return record("EXCHANGE", 0, moved, token);
}

JNIEXPORT jint JNICALL FN(CancelProc)(JNIEnv *env, jobject self, jstring rrn_s) {
    char rrn[FIELD], ref[FIELD] = "";
    int res = begin_call("CancelProc");
    if (res) return res;
    jcopy(env, rrn_s, rrn, sizeof rrn);
    Entry *e = find_entry(rrn);
    if (!e || !reversible(e)) return refuse("BILL_NOT_FOUND");
    Card *target = find_card(strcmp(e->op, "REFER_A_FRIEND") == 0 ? e->ref : e->card);
    if (target) target->balance -= e->bonus;
    e->done = -1;
    long long amount = e->amount, bonus = -e->bonus;
    snprintf(ref, sizeof ref, "%012ld", e->rrn);
    return record("CANCEL", amount, bonus, ref);
}

/* Returns part of a purchase: its bonus is reversed in proportion to the sum returned. */
static int cash_back(const char *rrn, long long sum) {
    char ref[FIELD];
    Entry *e = find_entry(rrn);
    if (!e || e->done < 0 || (strcmp(e->op, "EARN") != 0 && strcmp(e->op, "SPEND") != 0))
        return refuse("BILL_NOT_FOUND");
    if (sum < 0) sum = e->amount - e->done;
    if (sum <= 0 || sum > e->amount - e->done) return refuse("INCORRECT_BILL");
    long long bonus = -(e->bonus * sum / e->amount);
    Card *card = find_card(card_number);
    if (card) card->balance += bonus;
    e->done += sum;
    snprintf(ref, sizeof ref, "%012ld", e->rrn);
    return record("CASHBACK", sum, bonus, ref);
}

JNIEXPORT jint JNICALL FN(CashBackProc)(JNIEnv *env, jobject self, jstring rrn_s, jstring file) {
    char rrn[FIELD];
    int res = begin_call("CashBackProc");
    if (res) return res;
    jcopy(env, rrn_s, rrn, sizeof rrn);
    return cash_back(rrn, -1);
}

JNIEXPORT jint JNICALL FN(CashBackSumProc)(JNIEnv *env, jobject self, jstring rrn_s, jlong sum) {
    char rrn[FIELD];
    int res = begin_call("CashBackSumProc");
    if (res) return res;
    jcopy(env, rrn_s, rrn, sizeof rrn);
    return cash_back(rrn, sum > 0 ? sum : 0);
}

static int make_report(JNIEnv *env, jstring begin_s, jstring end_s, int summary) {
    char begin[FIELD], end[FIELD], a[32], b[32];
    static const char *ops[] = {"BALANCE", "EARN", "SPEND", "ACTIVATION", "GIFT_CARD",
                                "REFER_A_FRIEND", "DEPOSIT", "EXCHANGE", "CANCEL", "CASHBACK"};
    long long count[10] = {0}, amount[10] = {0}, bonus[10] = {0};
    int total = 0;
    jcopy(env, begin_s, begin, sizeof begin);
    jcopy(env, end_s, end, sizeof end);
    append_line("TRACE.TXT", "%s %s %s", summary ? "GenerateSummaryReport" : "GenerateReport", begin, end);
    load_journal();
    report_len = 0;
    report_add("%s %s - %s\n", summary ? "Сводный отчёт" : "Детальный отчёт", begin, end);
    for (int i = 0; i < journal_count; i++) {
        Entry *e = &journal[i];
        if (strcmp(e->time, begin) < 0 || strcmp(e->time, end) > 0) continue;
        total++;
        money(a, sizeof a, e->amount);
        money(b, sizeof b, e->bonus);
        if (!summary) report_add("%s %012ld %s %s %s %s\n", e->time, e->rrn, op_title(e->op), e->card, a, b);
        for (int k = 0; k < 10; k++)
            if (strcmp(ops[k], e->op) == 0) { count[k]++; amount[k] += e->amount; bonus[k] += e->bonus; }
    }
    if (summary)
        for (int k = 0; k < 10; k++) {
            if (!count[k]) continue;
            money(a, sizeof a, amount[k]);
            money(b, sizeof b, bonus[k]);
            report_add("%s: %lld, сумма %s, бонусы %s\n", op_title(ops[k]), count[k], a, b);
        }
    report_add("Всего операций: %d\n", total);
    return total;
}

JNIEXPORT jint JNICALL FN(GenerateReport)(JNIEnv *env, jobject self, jstring begin, jstring end) {
    return make_report(env, begin, end, 0);
}

JNIEXPORT jint JNICALL FN(GenerateSummaryReport)(JNIEnv *env, jobject self, jstring begin, jstring end) {
    return make_report(env, begin, end, 1);
}

JNIEXPORT jstring JNICALL FN(GetReportPtr)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, report ? report : "");
}

JNIEXPORT jint JNICALL FN(SendOfflinePayments)(JNIEnv *env, jobject self) {
    char file[1200], line[512];
    int sent = 0;
    append_line("TRACE.TXT", "SendOfflinePayments");
    path(file, sizeof file, "OFFLINE");
    FILE *f = fopen(file, "r+");
    if (!f) return 0;
    while (fgets(line, sizeof line, f)) {
        long next = ftell(f);
        size_t n = strlen(line);
        if (n >= 2 && line[n - 2] == '0') {
            fseek(f, next - 2, SEEK_SET);
            fputc('1', f);
            fseek(f, next, SEEK_SET);
            sent++;
        }
    }
    fclose(f);
    append_line("LOG", "offline sent %d", sent);
    return sent;
}

JNIEXPORT jstring JNICALL FN(getReceiptHeaderPtr)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, receipt_header);
}

JNIEXPORT jstring JNICALL FN(getReceiptBodyPtr)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, receipt_body);
}

JNIEXPORT jstring JNICALL FN(getReceiptFooterPtr)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, receipt_footer);
}

JNIEXPORT jstring JNICALL FN(getResponseStateCode)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, state);
}

JNIEXPORT jstring JNICALL FN(bposGetTime)(JNIEnv *env, jobject self) {
    char stamp[FIELD];
    now(stamp, sizeof stamp);
    return (*env)->NewStringUTF(env, stamp);
}

JNIEXPORT jstring JNICALL FN(GetErrorMessage)(JNIEnv *env, jobject self, jint err) {
    static const char *states[][2] = {
        {"CARD_NUMBER_INCORRECT", "неверный номер карты"},
        {"ACTIVATION_REQUIRED", "требуется активация карты"},
        {"CARD_NOT_FOUND", "карта не найдена в базе"},
        {"LOCKED_CARD", "карта заблокирована"},
        {"ALREADY_ACTIVATED", "карта уже активирована"},
        {"INCORRECT_BILL", "ошибка в чеке"},
        {"BILL_NOT_FOUND", "чек не найден"},
        {"INCORRECT_TOKEN", "неверный код для замены карты"},
        {"REQUEST_PARSING_ERROR", "ошибка запроса"}};
    char text[256];
    switch (err) {
    case 0: snprintf(text, sizeof text, "Ошибок нет"); break;
    case ERR_NO_CONFIG: snprintf(text, sizeof text, "Не найдена конфигурация CONFIG.JSN (%d)", err); break;
    case ERR_NO_TRANSACTION: snprintf(text, sizeof text, "Транзакция не открыта (%d)", err); break;
    case ERR_FILE: snprintf(text, sizeof text, "Ошибка чтения или записи файла (%d)", err); break;
    case ERR_AMOUNT: snprintf(text, sizeof text, "Неверная сумма (%d)", err); break;
    case ERR_SERVER:
        snprintf(text, sizeof text, "Отказ сервера: %s (%d)", state, err);
        for (size_t i = 0; i < sizeof states / sizeof states[0]; i++)
            if (strcmp(states[i][0], state) == 0)
                snprintf(text, sizeof text, "Отказ сервера: %s (%d)", states[i][1], err);
        break;
    default: snprintf(text, sizeof text, "Неизвестная ошибка (%d)", err);
    }
    return (*env)->NewStringUTF(env, text);
}

/* The companion's RRNs: of the last operation, and of the last one that can still be cancelled. */
static jstring last_rrn(JNIEnv *env, int cancellable) {
    char text[FIELD] = "";
    load_journal();
    for (int i = journal_count - 1; i >= 0; i--)
        if (!cancellable || reversible(&journal[i])) {
            snprintf(text, sizeof text, "%012ld", journal[i].rrn);
            break;
        }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_zenteria_bposmobile_BPOSAdapter_00024Companion_getRRN(JNIEnv *env, jobject self) {
    return last_rrn(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_zenteria_bposmobile_BPOSAdapter_00024Companion_getRRNForCancel(JNIEnv *env, jobject self) {
    return last_rrn(env, 1);
}
