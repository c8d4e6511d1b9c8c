/*
 * KnowSphere theme script. Defines the elements the content handlers and the head processor emit:
 * <ks-paywall> (the notice and its unlock methods) and <ks-countdown> (scheduled opening).
 * Settings come from window.__KNOWSPHERE__, written by the head processor.
 */
(function () {
  'use strict';

  var settings = window.__KNOWSPHERE__ || {};
  var API = '/apis/api.knowsphere.dravelor.com/v1alpha1';
  var UC_API = '/apis/uc.api.knowsphere.dravelor.com/v1alpha1';
  var TEXTS = {
    paid: '购买后可查看完整内容',
    membership: '开通会员后可查看完整内容',
    login: '请登录后查看完整内容',
    password: '请输入口令以查看完整内容',
    comment: '发表评论后可查看完整内容',
    scheduled: '该内容将在指定时间后开放访问'
  };

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text != null) node.textContent = text;
    return node;
  }

  function link(className, text, href) {
    var node = el('a', className, text);
    node.href = href;
    return node;
  }

  function slotText(host, slot) {
    var node = host.querySelector('[slot="' + slot + '"]');
    return node ? node.textContent.trim() : '';
  }

  function parseMethods(value) {
    try {
      var methods = JSON.parse(value || '[]');
      return Array.isArray(methods) ? methods : [];
    } catch (e) {
      return [];
    }
  }

  function loginUrl() {
    return '/login?redirect_uri=' + encodeURIComponent(location.pathname + location.search);
  }

  function priceText(method) {
    if (settings.showPrice === false || method.price == null) return '';
    return ' ' + (settings.currencySymbol || '¥') + method.price;
  }

  function description(methods) {
    if (methods.length !== 1) return '以下任一方式均可解锁完整内容';
    var method = methods[0];
    var custom = (settings.paywallTexts || {})[method.type];
    if (custom) return custom;
    if (method.type === 'level') {
      return method.requiredLevel
        ? '需要达到「' + method.requiredLevel + '」等级才能查看'
        : '需要达到指定等级才能查看';
    }
    return TEXTS[method.type] || TEXTS.paid;
  }

  function send(url, body) {
    return fetch(url, {
      method: 'POST',
      credentials: 'same-origin',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify(body)
    }).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (data) {
        return { ok: response.ok, data: data };
      });
    });
  }

  // The password form, and for a guest the e-mail of an approved comment: the entered value goes
  // into body[field], and the page reloads once the route answers with success.
  function unlockForm(field, placeholder, path, body, failure) {
    var form = el('form', 'ks-paywall__password');
    var input = el('input');
    input.type = field;
    input.name = field;
    input.required = true;
    input.placeholder = placeholder;
    var message = el('span', 'ks-paywall__message');
    form.appendChild(input);
    form.appendChild(el('button', 'ks-paywall__button', '解锁'));
    form.appendChild(message);
    form.addEventListener('submit', function (event) {
      event.preventDefault();
      message.textContent = '';
      body[field] = input.value;
      send(API + path, body)
        .then(function (result) {
          if (result.ok) {
            location.reload();
          } else {
            message.textContent = result.data.message || failure;
          }
        })
        .catch(function () { message.textContent = '验证失败，请稍后重试'; });
    });
    return form;
  }

  function buyButton(method, type, name) {
    var wrapper = el('div', 'ks-paywall__buy');
    var button = el('button', 'ks-paywall__button', '购买' + priceText(method));
    button.type = 'button';
    if (method.validDays > 0) {
      wrapper.appendChild(el('span', 'ks-paywall__note', '有效期 ' + method.validDays + ' 天'));
    }
    var message = el('span', 'ks-paywall__message');
    button.addEventListener('click', function () {
      button.disabled = true;
      send(UC_API + '/orders', { productType: type, productId: name })
        .then(function (result) {
          button.disabled = false;
          if (!result.ok) {
            message.textContent = result.data.message || '下单失败，请稍后重试';
          } else if (result.data.phase === 'paid' || result.data.phase === 'completed') {
            location.reload();
          } else {
            message.textContent = '订单 ' + result.data.orderNo + ' 已创建，';
            message.appendChild(link('ks-paywall__link', '前往用户中心支付', '/uc'));
          }
        })
        .catch(function () {
          button.disabled = false;
          message.textContent = '下单失败，请稍后重试';
        });
    });
    wrapper.insertBefore(button, wrapper.firstChild);
    wrapper.appendChild(message);
    return wrapper;
  }

  function methodNode(method, type, name, loggedIn) {
    switch (method.type) {
      case 'password':
        return unlockForm('password', '请输入访问口令', '/access/-/verify-password',
          { targetType: type, targetName: name }, '口令错误');
      case 'paid':
        return loggedIn ? buyButton(method, type, name) : link('ks-paywall__link', '登录后购买' + priceText(method), loginUrl());
      case 'membership':
      case 'level':
        return loggedIn
          ? link('ks-paywall__link', '开通会员', (settings.routes && settings.routes.membership) || '/membership')
          : link('ks-paywall__link', '登录后开通会员', loginUrl());
      case 'login':
        return loggedIn ? null : link('ks-paywall__link', '登录', loginUrl());
      case 'comment':
        return loggedIn
          ? el('p', 'ks-paywall__note', TEXTS.comment)
          : unlockForm('email', '请输入评论时填写的邮箱', '/access/-/comment-session',
            { type: type, name: name }, '未找到已通过审核的评论');
      case 'scheduled':
        return method.scheduledAccessAt
          ? el('p', 'ks-paywall__note', '将于 ' + new Date(method.scheduledAccessAt).toLocaleString() + ' 开放')
          : null;
      default:
        return null;
    }
  }

  class KsPaywall extends HTMLElement {
    connectedCallback() {
      if (this.rendered) return;
      this.rendered = true;
      var methods = parseMethods(this.getAttribute('unlock-methods'));
      var type = this.getAttribute('content-type') || '';
      var name = this.getAttribute('content-name') || '';
      var loggedIn = this.getAttribute('logged-in') === 'true';
      var box = el('div', 'ks-paywall');
      box.appendChild(el('p', 'ks-paywall__title', '此内容需要解锁'));
      box.appendChild(el('p', 'ks-paywall__desc', slotText(this, 'description') || description(methods)));
      var list = el('div', 'ks-paywall__methods');
      methods.forEach(function (method) {
        var node = methodNode(method, type, name, loggedIn);
        if (node) list.appendChild(node);
      });
      box.appendChild(list);
      this.replaceChildren(box);
    }
  }

  function remaining(ms) {
    var seconds = Math.ceil(ms / 1000);
    var days = Math.floor(seconds / 86400);
    var pad = function (n) { return (n < 10 ? '0' : '') + n; };
    var clock = pad(Math.floor(seconds % 86400 / 3600)) + ':' + pad(Math.floor(seconds % 3600 / 60)) + ':' + pad(seconds % 60);
    return (days > 0 ? days + ' 天 ' : '') + clock;
  }

  class KsCountdown extends HTMLElement {
    connectedCallback() {
      if (!this.clock) {
        var box = el('div', 'ks-countdown');
        box.appendChild(el('p', 'ks-countdown__title', slotText(this, 'title') || '内容即将开放'));
        box.appendChild(el('p', 'ks-countdown__desc', slotText(this, 'description') || TEXTS.scheduled));
        this.clock = el('p', 'ks-countdown__clock');
        box.appendChild(this.clock);
        this.replaceChildren(box);
      }
      var target = Date.parse(this.getAttribute('target-time') || '');
      if (isNaN(target) || this.timer) return;
      var self = this;
      // The page reloads only when the time passes while it is open, so a page served just at
      // the opening second does not reload in a loop.
      var counting = target > Date.now();
      var tick = function () {
        var left = target - Date.now();
        if (left > 0) {
          self.clock.textContent = remaining(left);
          return;
        }
        clearInterval(self.timer);
        self.clock.textContent = '已开放，请刷新页面';
        if (counting) setTimeout(function () { location.reload(); }, 1500);
      };
      tick();
      if (counting) this.timer = setInterval(tick, 1000);
    }

    disconnectedCallback() {
      clearInterval(this.timer);
      this.timer = null;
    }
  }

  if (!customElements.get('ks-paywall')) customElements.define('ks-paywall', KsPaywall);
  if (!customElements.get('ks-countdown')) customElements.define('ks-countdown', KsCountdown);
})();

/* ===== Comment widget: window.KnowSphereWidgets.initCommentWidget (kept separate, below) ===== */
/*
 * Called by the markup KnowSphereCommentWidget renders in place of <halo:comment>:
 * initCommentWidget("#dom-id", { group, kind, name }). It lists the subject's comments and posts
 * a new one through Halo's comment API. When anonymous comments need a captcha, the plugin's
 * filter answers the post with 403 and a captcha image; the reader types the code and sends
 * again (the code goes in the X-Captcha-Code header, the captcha id in the cookie the filter set).
 */
(function () {
  'use strict';

  var COMMENT_API = '/apis/api.halo.run/v1alpha1/comments';
  var CONFIG_API = '/apis/api.knowsphere.dravelor.com/v1alpha1/comments/-/config';

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text != null) node.textContent = text;
    return node;
  }

  function input(name, placeholder, type) {
    var node = el('input', 'ks-comment-input');
    node.name = name;
    node.type = type || 'text';
    node.placeholder = placeholder;
    return node;
  }

  function escapeHtml(text) {
    return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
      .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
  }

  function readJson(response) {
    return response.text().then(function (text) {
      var body = {};
      try {
        body = text ? JSON.parse(text) : {};
      } catch (e) {
        body = {};
      }
      return { ok: response.ok, status: response.status, body: body };
    });
  }

  function loadConfig() {
    return fetch(CONFIG_API, { credentials: 'same-origin' })
      .then(readJson)
      .then(function (result) { return result.ok ? result.body : {}; })
      .catch(function () { return {}; });
  }

  function formatTime(value) {
    if (!value) return '';
    var date = new Date(value);
    return isNaN(date.getTime()) ? '' : date.toLocaleString();
  }

  function renderComment(comment) {
    var spec = comment.spec || {};
    var owner = comment.owner || spec.owner || {};
    var item = el('li', 'ks-comment-item');
    var head = el('div', 'ks-comment-meta');
    head.appendChild(el('strong', 'ks-comment-author', owner.displayName || owner.name || '匿名'));
    head.appendChild(el('span', 'ks-comment-time',
      ' ' + formatTime(spec.creationTime || (comment.metadata || {}).creationTimestamp)));
    item.appendChild(head);
    item.appendChild(el('div', 'ks-comment-content', spec.raw || spec.content || ''));
    return item;
  }

  function initCommentWidget(selector, subject) {
    var root = typeof selector === 'string' ? document.querySelector(selector) : selector;
    if (!root || !subject || !subject.kind || !subject.name) return;
    var ref = {
      group: subject.group || '',
      version: subject.version || 'v1alpha1',
      kind: subject.kind,
      name: subject.name
    };

    root.innerHTML = '';
    root.classList.add('ks-comment');
    var list = el('ul', 'ks-comment-list');
    var more = el('button', 'ks-comment-more', '加载更多评论');
    more.type = 'button';
    more.hidden = true;
    var empty = el('p', 'ks-comment-empty', '还没有评论');
    empty.hidden = true;

    var form = el('form', 'ks-comment-form');
    var text = el('textarea', 'ks-comment-textarea');
    text.name = 'raw';
    text.required = true;
    text.rows = 4;
    var displayName = input('displayName', '昵称（登录后可不填）');
    var email = input('email', '邮箱（登录后可不填）', 'email');
    var website = input('website', '网站（可选）', 'url');
    var captchaBox = el('div', 'ks-comment-captcha');
    captchaBox.hidden = true;
    var captchaImage = el('img', 'ks-comment-captcha-image');
    captchaImage.alt = '验证码';
    var captchaCode = input('captchaCode', '请输入验证码');
    captchaBox.appendChild(captchaImage);
    captchaBox.appendChild(captchaCode);
    var submit = el('button', 'ks-comment-submit', '发表评论');
    submit.type = 'submit';
    var message = el('p', 'ks-comment-message');
    [text, displayName, email, website, captchaBox, submit, message].forEach(function (node) {
      form.appendChild(node);
    });

    root.appendChild(form);
    root.appendChild(list);
    root.appendChild(empty);
    root.appendChild(more);

    var page = 1;
    var size = 20;

    function load(reset) {
      if (reset) {
        page = 1;
        list.innerHTML = '';
      }
      var query = 'group=' + encodeURIComponent(ref.group)
        + '&version=' + encodeURIComponent(ref.version)
        + '&kind=' + encodeURIComponent(ref.kind)
        + '&name=' + encodeURIComponent(ref.name)
        + '&page=' + page + '&size=' + size;
      return fetch(COMMENT_API + '?' + query, { credentials: 'same-origin' })
        .then(readJson)
        .then(function (result) {
          if (!result.ok) {
            message.textContent = '评论加载失败';
            return;
          }
          var items = result.body.items || [];
          items.forEach(function (comment) { list.appendChild(renderComment(comment)); });
          empty.hidden = list.children.length > 0;
          more.hidden = !result.body.hasNext;
        })
        .catch(function () { message.textContent = '评论加载失败'; });
    }

    more.addEventListener('click', function () {
      page += 1;
      load(false);
    });

    form.addEventListener('submit', function (event) {
      event.preventDefault();
      var raw = text.value.trim();
      if (!raw) return;
      var headers = { 'Content-Type': 'application/json' };
      if (!captchaBox.hidden && captchaCode.value.trim()) {
        headers['X-Captcha-Code'] = captchaCode.value.trim();
      }
      var body = {
        raw: raw,
        content: escapeHtml(raw).replace(/\n/g, '<br>'),
        allowNotification: true,
        subjectRef: ref,
        owner: {
          displayName: displayName.value.trim(),
          email: email.value.trim(),
          website: website.value.trim()
        }
      };
      submit.disabled = true;
      message.textContent = '';
      fetch(COMMENT_API, {
        method: 'POST',
        credentials: 'same-origin',
        headers: headers,
        body: JSON.stringify(body)
      })
        .then(readJson)
        .then(function (result) {
          if (result.ok) {
            text.value = '';
            captchaCode.value = '';
            captchaBox.hidden = true;
            var approved = result.body.spec && result.body.spec.approved;
            message.textContent = approved ? '评论已发表' : '评论已提交，审核通过后显示';
            return load(true);
          }
          if (result.body.captcha) {
            captchaImage.src = result.body.captcha.imageBase64;
            captchaCode.value = '';
            captchaBox.hidden = false;
          }
          message.textContent = result.body.detail || result.body.title || ('发表失败（' + result.status + '）');
        })
        .catch(function () { message.textContent = '发表失败，请稍后重试'; })
        .then(function () { submit.disabled = false; });
    });

    loadConfig().then(function (config) {
      var basic = config.commentBasic || {};
      var editor = config.commentEditor || {};
      if (basic.size > 0) size = basic.size;
      text.placeholder = editor.placeholder || '写下你的评论';
      if (editor.maxLength > 0) text.maxLength = editor.maxLength;
      return load(true);
    });
  }

  window.KnowSphereWidgets = window.KnowSphereWidgets || {};
  window.KnowSphereWidgets.initCommentWidget = initCommentWidget;
})();
