/*
 * Stand-in for Discord's native Social SDK (discord_partner_sdk), which no registry here serves:
 * a plain sign-in and presence service in memory, written from DiscordPlugin's calls, not from
 * Discord's code. Handles are one pointer cell that Init fills; strings are pointer + 64-bit size;
 * strings it hands back are malloc'd, for Discord_Free. Connect reports "connecting" at once and
 * "ready" from Discord_RunCallbacks; the other callbacks fire within the call.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *ptr; uint64_t size; } DStr;
typedef void (*StatusCb)(int status, int error, int detail, void *ud);
typedef void (*UdCb)(void *ud);
typedef void (*AuthCb)(void *result, DStr code, DStr redirect, void *ud);
typedef void (*TokenCb)(void *result, DStr access, DStr refresh, int type, int expires, DStr scopes, void *ud);
typedef void (*ResultCb)(void *result, void *ud);

enum { DISCONNECTED = 0, CONNECTING = 1, READY = 2 };

typedef struct { char *large_image, *large_text, *large_url, *small_image, *small_text; } Assets;
typedef struct { int64_t start, end; } Times;
typedef struct { char *label, *url; } Button;
typedef struct {
  int type, status_display_type, has_status_display_type;
  char *details, *details_url, *state, *state_url;
  Assets assets;
  Times times;
  Button buttons[4];
  int nbuttons;
} Activity;
typedef struct { uint64_t id; char *username, *display; } User;
typedef struct { int ok, type, status; char *error; } Result;
typedef struct { uint64_t client_id; char *scopes, *challenge; } Args;
typedef struct { char *text; } Text;

typedef struct Client {
  uint64_t app;
  int status, pending_ready;
  StatusCb status_cb; UdCb status_free; void *status_ud;
  UdCb expire_cb, expire_free; void *expire_ud;
  char *code, *challenge, *access, *refresh;
  User *user;
  char *presence;
  struct Client *next;
} Client;

static Client *clients;
static unsigned counter;
static const char *last_presence = "";

#define H(T, cell) ((T *) *(void **) (cell))

static char *dup_n(const char *s, size_t n) {
  char *d = malloc(n + 1);
  memcpy(d, s ? s : "", n);
  d[n] = 0;
  return d;
}
static char *dup_s(const char *s) { return dup_n(s, s ? strlen(s) : 0); }
static char *from(DStr s) { return dup_n(s.ptr, (size_t) s.size); }
static DStr out_str(const char *s) { DStr d = { dup_s(s), s ? strlen(s) : 0 }; return d; }
static void put(DStr *out, const char *s) { *out = out_str(s); }
static void set(char **field, DStr s) { free(*field); *field = from(s); }
static void setp(char **field, DStr *s) { set(field, *s); }

/* FNV-1a of s, up to end (or its NUL) */
static uint64_t fnv(const char *s, const char *end) {
  uint64_t h = 1469598103934665603ULL;
  for (; *s && s != end; s++) h = (h ^ (unsigned char) *s) * 1099511628211ULL;
  return h;
}

/* The challenge is derived from the verifier, so that the token exchange can check the pair. */
static void challenge_for(const char *verifier, char *buf, size_t n) {
  snprintf(buf, n, "%016llx", (unsigned long long) fnv(verifier, NULL));
}

static void user_free(User *u) {
  if (u) { free(u->username); free(u->display); free(u); }
}

static void *result(int ok, int status, const char *error) {
  Result *r = calloc(1, sizeof(Result));
  r->ok = ok; r->type = ok ? 0 : 1; r->status = status; r->error = dup_s(error);
  void **cell = malloc(sizeof(void *));
  *cell = r;
  return cell;
}

static void done(UdCb free_cb, void *ud) { if (free_cb) free_cb(ud); }

static void status(Client *c, int s) {
  c->status = s;
  if (c->status_cb) c->status_cb(s, 0, 0, c->status_ud);
}

void Discord_Free(void *p) { free(p); }

/* --- client --- */
void Discord_Client_Init(void *cell) {
  Client *c = calloc(1, sizeof(Client));
  c->next = clients;
  clients = c;
  *(void **) cell = c;
}
void Discord_Client_Drop(void *cell) {
  Client *c = H(Client, cell);
  if (!c) return;
  for (Client **p = &clients; *p; p = &(*p)->next) if (*p == c) { *p = c->next; break; }
  done(c->status_free, c->status_ud);
  done(c->expire_free, c->expire_ud);
  if (last_presence == c->presence) last_presence = "";
  user_free(c->user);
  free(c->code); free(c->challenge); free(c->access); free(c->refresh); free(c->presence);
  free(c);
  *(void **) cell = NULL;
}
void Discord_Client_SetApplicationId(void *cell, uint64_t id) { H(Client, cell)->app = id; }
void Discord_Client_Connect(void *cell) {
  Client *c = H(Client, cell);
  c->pending_ready = 1;
  status(c, CONNECTING);
}
void Discord_Client_Disconnect(void *cell) {
  Client *c = H(Client, cell);
  c->pending_ready = 0;
  if (c->status != DISCONNECTED) status(c, DISCONNECTED);
}
int Discord_Client_GetStatus(void *cell) { return H(Client, cell)->status; }
void Discord_RunCallbacks(void) {
  for (Client *c = clients; c; c = c->next) {
    if (c->pending_ready) { c->pending_ready = 0; status(c, READY); }
  }
}
void Discord_Client_SetStatusChangedCallback(void *cell, StatusCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  done(c->status_free, c->status_ud);
  c->status_cb = cb; c->status_free = free_cb; c->status_ud = ud;
}
void Discord_Client_SetTokenExpirationCallback(void *cell, UdCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  done(c->expire_free, c->expire_ud);
  c->expire_cb = cb; c->expire_free = free_cb; c->expire_ud = ud;
}

/* --- sign-in --- */
void Discord_Client_GetDefaultPresenceScopes(DStr *out) { put(out, "openid sdk.social_layer_presence"); }
void Discord_Client_CreateAuthorizationCodeVerifier(void *cell, void *v) {
  char buf[64];
  snprintf(buf, sizeof buf, "verifier-%u-%llu", ++counter, (unsigned long long) H(Client, cell)->app);
  Text *t = malloc(sizeof(Text));
  t->text = dup_s(buf);
  *(void **) v = t;
}
void Discord_AuthorizationCodeVerifier_Verifier(void *v, DStr *out) { put(out, H(Text, v)->text); }
void Discord_AuthorizationCodeVerifier_Challenge(void *v, void *out) {
  char buf[32];
  challenge_for(H(Text, v)->text, buf, sizeof buf);
  Text *t = malloc(sizeof(Text));
  t->text = dup_s(buf);
  *(void **) out = t;
}
static void text_drop(void *cell) {
  Text *t = H(Text, cell);
  if (t) { free(t->text); free(t); }
  *(void **) cell = NULL;
}
void Discord_AuthorizationCodeVerifier_Drop(void *v) { text_drop(v); }
void Discord_AuthorizationCodeChallenge_Drop(void *c) { text_drop(c); }

void Discord_AuthorizationArgs_Init(void *cell) { *(void **) cell = calloc(1, sizeof(Args)); }
void Discord_AuthorizationArgs_SetClientId(void *cell, uint64_t id) { H(Args, cell)->client_id = id; }
void Discord_AuthorizationArgs_SetScopes(void *cell, DStr scopes) { set(&H(Args, cell)->scopes, scopes); }
void Discord_AuthorizationArgs_SetCodeChallenge(void *cell, void *ch) {
  Args *a = H(Args, cell);
  free(a->challenge);
  a->challenge = dup_s(H(Text, ch)->text);
}
void Discord_AuthorizationArgs_Drop(void *cell) {
  Args *a = H(Args, cell);
  if (a) { free(a->scopes); free(a->challenge); free(a); }
  *(void **) cell = NULL;
}

void Discord_Client_Authorize(void *cell, void *args, AuthCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  Args *a = H(Args, args);
  char code[96], redirect[64];
  snprintf(code, sizeof code, "code-%u-%llu", ++counter, (unsigned long long) a->client_id);
  snprintf(redirect, sizeof redirect, "discord-%llu:/authorize/callback", (unsigned long long) a->client_id);
  free(c->code);
  free(c->challenge);
  c->code = dup_s(code);
  c->challenge = dup_s(a->challenge);
  cb(result(1, 200, ""), out_str(code), out_str(redirect), ud);
  done(free_cb, ud);
}
void Discord_Client_AbortAuthorize(void *cell) {
  Client *c = H(Client, cell);
  free(c->code);
  c->code = NULL;
}

static void tokens(Client *c, const char *seed, TokenCb cb, UdCb free_cb, void *ud) {
  char access[160], refresh[160];
  snprintf(access, sizeof access, "access-%s-%u", seed, ++counter);
  snprintf(refresh, sizeof refresh, "refresh-%s", seed);
  free(c->access); free(c->refresh);
  c->access = dup_s(access);
  c->refresh = dup_s(refresh);
  cb(result(1, 200, ""), out_str(access), out_str(refresh), 1, 604800, out_str("openid sdk.social_layer_presence"), ud);
  done(free_cb, ud);
}
static void refuse(const char *why, TokenCb cb, UdCb free_cb, void *ud) {
  cb(result(0, 400, why), out_str(""), out_str(""), 0, 0, out_str(""), ud);
  done(free_cb, ud);
}
void Discord_Client_GetToken(void *cell, uint64_t app, DStr code, DStr verifier, DStr redirect,
                             TokenCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  char *k = from(code), *v = from(verifier), expected[32];
  (void) redirect;
  challenge_for(v, expected, sizeof expected);
  if (app != c->app || !c->code || strcmp(k, c->code) != 0 || strcmp(c->challenge, expected) != 0)
    refuse("invalid_grant", cb, free_cb, ud);
  else tokens(c, k + strlen("code-"), cb, free_cb, ud);
  free(k);
  free(v);
}
void Discord_Client_RefreshToken(void *cell, uint64_t app, DStr token, TokenCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  char *t = from(token);
  if (app != c->app || !c->refresh || strcmp(t, c->refresh) != 0) refuse("invalid_grant", cb, free_cb, ud);
  else tokens(c, t + strlen("refresh-"), cb, free_cb, ud);
  free(t);
}
void Discord_Client_RevokeToken(void *cell, uint64_t app, DStr token, ResultCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  char *t = from(token);
  int mine = app == c->app && ((c->refresh && !strcmp(t, c->refresh)) || (c->access && !strcmp(t, c->access)));
  if (mine) {
    user_free(c->user);
    free(c->access); free(c->refresh);
    c->access = c->refresh = NULL;
    c->user = NULL;
  }
  free(t);
  cb(result(1, 200, ""), ud);
  done(free_cb, ud);
  if (mine && c->expire_cb) c->expire_cb(c->expire_ud);
}
/* The token names its user: "username" or "username:display name". */
void Discord_Client_UpdateToken(void *cell, int type, DStr token, ResultCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  char *t = from(token);
  if (type != 1 || !*t) {
    cb(result(0, 401, "invalid token"), ud);
  } else {
    char *colon = strchr(t, ':');
    uint64_t h = fnv(t, colon);
    user_free(c->user);
    c->user = calloc(1, sizeof(User));
    c->user->id = h | (1ULL << 63);
    c->user->username = colon ? dup_n(t, (size_t) (colon - t)) : dup_s(t);
    c->user->display = dup_s(colon ? colon + 1 : t);
    free(c->access);
    c->access = dup_s(t);
    cb(result(1, 200, ""), ud);
  }
  free(t);
  done(free_cb, ud);
}

/* --- results and users --- */
uint8_t Discord_ClientResult_Successful(void *r) { return (uint8_t) H(Result, r)->ok; }
int Discord_ClientResult_Type(void *r) { return H(Result, r)->type; }
int Discord_ClientResult_Status(void *r) { return H(Result, r)->status; }
void Discord_ClientResult_Error(void *r, DStr *out) { put(out, H(Result, r)->error); }
void Discord_ClientResult_Drop(void *r) {
  Result *x = H(Result, r);
  free(x->error); free(x); free(r);
}

uint8_t Discord_Client_GetCurrentUserV2(void *cell, void *u) {
  User *src = H(Client, cell)->user;
  if (!src) return 0;
  User *copy = malloc(sizeof(User));
  copy->id = src->id;
  copy->username = dup_s(src->username);
  copy->display = dup_s(src->display);
  *(void **) u = copy;
  return 1;
}
uint64_t Discord_UserHandle_Id(void *u) { return H(User, u)->id; }
void Discord_UserHandle_Username(void *u, DStr *out) { put(out, H(User, u)->username); }
void Discord_UserHandle_DisplayName(void *u, DStr *out) { put(out, H(User, u)->display); }
void Discord_UserHandle_AvatarUrl(void *u, int type, int size, DStr *out) {
  char buf[128];
  snprintf(buf, sizeof buf, "https://avatars.invalid/%llu.%s?size=%d", (unsigned long long) H(User, u)->id,
           type == 2 ? "png" : "webp", 64 << size);
  put(out, buf);
}
void Discord_UserHandle_Drop(void *u) {
  user_free(H(User, u));
  *(void **) u = NULL;
}

/* --- rich presence --- */
void Discord_Activity_Init(void *a) { *(void **) a = calloc(1, sizeof(Activity)); }
void Discord_Activity_SetType(void *a, int type) { H(Activity, a)->type = type; }
void Discord_Activity_SetStatusDisplayType(void *a, int *type) {
  H(Activity, a)->status_display_type = *type;
  H(Activity, a)->has_status_display_type = 1;
}
void Discord_Activity_SetDetails(void *a, DStr *s) { setp(&H(Activity, a)->details, s); }
void Discord_Activity_SetDetailsUrl(void *a, DStr *s) { setp(&H(Activity, a)->details_url, s); }
void Discord_Activity_SetState(void *a, DStr *s) { setp(&H(Activity, a)->state, s); }
void Discord_Activity_SetStateUrl(void *a, DStr *s) { setp(&H(Activity, a)->state_url, s); }
void Discord_ActivityAssets_Init(void *as) { *(void **) as = calloc(1, sizeof(Assets)); }
void Discord_ActivityAssets_SetLargeImage(void *as, DStr *s) { setp(&H(Assets, as)->large_image, s); }
void Discord_ActivityAssets_SetLargeText(void *as, DStr *s) { setp(&H(Assets, as)->large_text, s); }
void Discord_ActivityAssets_SetLargeUrl(void *as, DStr *s) { setp(&H(Assets, as)->large_url, s); }
void Discord_ActivityAssets_SetSmallImage(void *as, DStr *s) { setp(&H(Assets, as)->small_image, s); }
void Discord_ActivityAssets_SetSmallText(void *as, DStr *s) { setp(&H(Assets, as)->small_text, s); }
static char *copy(const char *s) { return s ? dup_s(s) : NULL; }
void Discord_Activity_SetAssets(void *a, void *as) {
  Assets *src = H(Assets, as), *dst = &H(Activity, a)->assets;
  dst->large_image = copy(src->large_image); dst->large_text = copy(src->large_text);
  dst->large_url = copy(src->large_url); dst->small_image = copy(src->small_image);
  dst->small_text = copy(src->small_text);
}
void Discord_ActivityAssets_Drop(void *as) {
  Assets *x = H(Assets, as);
  if (x) { free(x->large_image); free(x->large_text); free(x->large_url); free(x->small_image); free(x->small_text); free(x); }
  *(void **) as = NULL;
}
void Discord_ActivityTimestamps_Init(void *t) { *(void **) t = calloc(1, sizeof(Times)); }
void Discord_ActivityTimestamps_SetStart(void *t, int64_t s) { H(Times, t)->start = s; }
void Discord_ActivityTimestamps_SetEnd(void *t, int64_t e) { H(Times, t)->end = e; }
void Discord_Activity_SetTimestamps(void *a, void *t) { H(Activity, a)->times = *H(Times, t); }
void Discord_ActivityTimestamps_Drop(void *t) { free(H(Times, t)); *(void **) t = NULL; }
void Discord_ActivityButton_Init(void *b) { *(void **) b = calloc(1, sizeof(Button)); }
void Discord_ActivityButton_SetLabel(void *b, DStr s) { set(&H(Button, b)->label, s); }
void Discord_ActivityButton_SetUrl(void *b, DStr s) { set(&H(Button, b)->url, s); }
void Discord_Activity_AddButton(void *a, void *b) {
  Activity *x = H(Activity, a);
  if (x->nbuttons >= 4) return;
  x->buttons[x->nbuttons].label = copy(H(Button, b)->label);
  x->buttons[x->nbuttons].url = copy(H(Button, b)->url);
  x->nbuttons++;
}
void Discord_ActivityButton_Drop(void *b) {
  Button *x = H(Button, b);
  if (x) { free(x->label); free(x->url); free(x); }
  *(void **) b = NULL;
}
void Discord_Activity_Drop(void *a) {
  Activity *x = H(Activity, a);
  *(void **) a = NULL;
  if (!x) return;
  free(x->details); free(x->details_url); free(x->state); free(x->state_url);
  free(x->assets.large_image); free(x->assets.large_text); free(x->assets.large_url);
  free(x->assets.small_image); free(x->assets.small_text);
  for (int i = 0; i < x->nbuttons; i++) { free(x->buttons[i].label); free(x->buttons[i].url); }
  free(x);
}

/* What the service shows, kept as text: each field given, "name=value", one a line. */
static char *describe(const Activity *x) {
  char o[4096];
  size_t n = sizeof o;
#define F(name, v) if (v) { size_t l = strlen(o); snprintf(o + l, n - l, "%s=%s\n", name, v); }
  snprintf(o, n, "type=%d\n", x->type);
  F("details", x->details); F("details_url", x->details_url);
  F("state", x->state); F("state_url", x->state_url);
  F("large_image", x->assets.large_image); F("large_text", x->assets.large_text);
  F("large_url", x->assets.large_url); F("small_image", x->assets.small_image);
  F("small_text", x->assets.small_text);
  if (x->times.start) snprintf(o + strlen(o), n - strlen(o), "start=%lld\n", (long long) x->times.start);
  if (x->times.end) snprintf(o + strlen(o), n - strlen(o), "end=%lld\n", (long long) x->times.end);
  for (int i = 0; i < x->nbuttons; i++) { F("button", x->buttons[i].label); F("button_url", x->buttons[i].url); }
#undef F
  return dup_s(o);
}

void Discord_Client_UpdateRichPresence(void *cell, void *a, ResultCb cb, UdCb free_cb, void *ud) {
  Client *c = H(Client, cell);
  if (c->status != READY) {
    cb(result(0, 0, "not connected"), ud);
  } else {
    free(c->presence);
    last_presence = c->presence = describe(H(Activity, a));
    cb(result(1, 200, ""), ud);
  }
  done(free_cb, ud);
}
void Discord_Client_ClearRichPresence(void *cell) {
  Client *c = H(Client, cell);
  if (last_presence == c->presence) last_presence = "";
  free(c->presence);
  c->presence = NULL;
}

/* The stand-in's own window for tests: the presence last shown. */
const char *Stub_Presence(void) { return last_presence; }
