/* A library header outside the workspace */
#define MAX(a,b) ((a) > (b) ? (a) : (b))
typedef struct demo_s { int fd; } demo_t;
int demo_open(const char *path);
