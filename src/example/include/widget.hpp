namespace ns {
class Widget {
public:
  int size() const;
  Widget operator+(const Widget &other) const;
};
template <class T> class Box { T item; };
void take(missing_t value);
int count(const char *name);
}
extern "C" int demo_close(int fd);
