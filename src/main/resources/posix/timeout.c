/*
 * timeout2 <seconds> <command> [<argument>...]
 *
 * Runs the command as a child that shares this program's standard output
 * and error. When <seconds> is above 0 and that many seconds pass with no
 * byte arriving on standard input, the child is killed; every byte that
 * arrives starts a whole new period. 0 means no watchdog. Exits with the
 * child's exit status, or 1 when the child was killed by the watchdog.
 */
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

/* Milliseconds on the monotonic clock. */
static long long now(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* The exit status that reports how the child ended. */
static int status_of(int status) {
  if (WIFEXITED(status)) return WEXITSTATUS(status);
  return 128 + WTERMSIG(status);
}

int main(int argc, char *argv[]) {
  long seconds;
  pid_t child;
  int status;
  int input_open = 1;
  long long deadline;
  char buffer[64];

  if (argc < 3) {
    fprintf(stderr, "Usage: %s <seconds> <command> [<argument>...]\n", argv[0]);
    return 2;
  }
  seconds = atol(argv[1]);

  child = fork();
  if (child < 0) { perror("fork"); return 2; }
  if (child == 0) {
    /* The watchdog's input is not the child's. */
    int null = open("/dev/null", O_RDONLY);
    if (null >= 0) { dup2(null, 0); close(null); }
    execvp(argv[2], argv + 2);
    perror(argv[2]);
    _exit(127);
  }

  if (seconds <= 0) {
    while (waitpid(child, &status, 0) < 0) { }
    return status_of(status);
  }

  deadline = now() + seconds * 1000LL;
  for (;;) {
    struct pollfd fd;
    long long left;
    int tick;

    if (waitpid(child, &status, WNOHANG) == child) return status_of(status);
    left = deadline - now();
    if (left <= 0) {
      kill(child, SIGKILL);
      waitpid(child, &status, 0);
      fprintf(stderr, "timeout2: killed after %ld seconds without a reset.\n", seconds);
      return 1;
    }
    /* Wake at least every 100 ms to notice the child's end. Once standard
       input is closed, poll ignores it (a negative descriptor) and only waits. */
    tick = left < 100 ? (int) left : 100;
    fd.fd = input_open ? 0 : -1;
    fd.events = POLLIN;
    fd.revents = 0;
    if (poll(&fd, 1, tick) > 0) {
      if (read(0, buffer, sizeof buffer) > 0) deadline = now() + seconds * 1000LL;
      else input_open = 0;
    }
  }
}
