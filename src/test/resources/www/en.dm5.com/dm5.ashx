{"UpdateComicItems":[{"ID":1,"Title":"灌篮高手"},{"ID":2,"Title":"火影忍者"}]}
